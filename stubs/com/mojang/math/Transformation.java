/* Stand-in for Minecraft's Transformation: translation, rotations and scale of a display; null parts are identity. */
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}
