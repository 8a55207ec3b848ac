/* Stand-in for DataFixerUpper's MapCodec: the codec each block type declares; the stand-in saves no blocks, so nothing encodes or decodes with it. */
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
