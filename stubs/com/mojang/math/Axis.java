/* Stand-in for Minecraft's Axis: rotations about the positive x, y and z axes. */
package com.mojang.math;

import org.joml.Quaternionf;

public enum Axis {
    XP, YP, ZP;

    public Quaternionf rotation(float radians) {
        return switch (this) {
            case XP -> new Quaternionf().rotateX(radians);
            case YP -> new Quaternionf().rotateY(radians);
            case ZP -> new Quaternionf().rotateZ(radians);
        };
    }
}
