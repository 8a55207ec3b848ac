/* Stand-in for Minecraft's PoseStack: a stack of 3D transforms, on JOML matrices. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    public void pushPose() { stack.push(new Matrix4f(stack.peek())); }
    public void popPose() { stack.pop(); }
    public void translate(float x, float y, float z) { stack.peek().translate(x, y, z); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y, z); }
    public void rotate(Quaternionf rotation) { stack.peek().rotate(rotation); }

    /** Turns by radians about the axis. */
    public void rotate(com.mojang.math.Axis axis, float radians) { rotate(axis.rotation(radians)); }
}
