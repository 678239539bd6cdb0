/*
 * Fills convex polygons with perspective-free textured spans. binPrimitive reads the polygon as a
 * ring of vertices, six ints each, from Rasterizer.edgeData, starting at state.offset. For every
 * pixel row an edge crosses, it writes x, u, v and shade values into one of that row's two
 * Scanline edge slots. Each render method then walks every row between clipMinY and clipMaxY, puts
 * the two slots in left-right order and interpolates u, v and shade across the span. It samples
 * textures[state.texture] and writes to the caller's ARGB buffer, which has `stride` ints per row.
 * The methods differ only in how they write pixels: overwrite everything, overwrite nonzero
 * texels, average, alpha fade, or saturating add.
 */
package unnamed;

/**
 * Software rasterizer: binPrimitive fills two edge slots per row, then one of the draw methods
 * fills the span between them with texels shaded by the interpolated w.
 */
public final class ScanlineRenderer2 extends Rasterizer {
	// Walks the polygon edges and stores interpolated x/u/v/shade (22.10 fixed point) into each row's edge slots.
	protected final void binPrimitive(DrawState state) {
		int offset = state.offset;

		byte segments = state.segments;
		
		Scanline[] scanlines = Rasterizer.scanlines;
		int[] vertexData = Rasterizer.edgeData;

		for (int i = 1; i <= segments; i++) {
			// Each vertex record holds x at +0, y at +1, u at +3, v at +4 and shade at +5, all as
			// 22.10 fixed point; slot +2 is not read here.
			int vA = offset + (i - 1) * 6;

			// The last segment closes the ring back to the first vertex, so with 3 segments the
			// edges are 0-1, 1-2 and 2-0.
			int vB = (i < segments) ? vA + 6 : offset;

			int yTop = vertexData[1 + vA];

			int yBottom;
			// The edge is walked from top to bottom. The vertex offsets are swapped together with
			// the y values so that each vertex keeps its own x/u/v/shade.
			if ((yBottom = vertexData[1 + vB]) < yTop) {
				int swapY = yTop;
				yTop = yBottom;
				yBottom = swapY;

				int swapV = vA;
				vA = vB;
				vB = swapV;
			}

			int height = yBottom - yTop;

			// Adding 1023 before the shift rounds up to the first whole row at or below the y
			// value, e.g. y = 2560 (2.5) gives row 3. A row is covered when yTop <= row < yBottom,
			// so a vertex shared by two edges fills a row only once.
			int rowStart = yTop + 1023 >> 10;
			int rowEnd = yBottom + 1023 >> 10;

			if (rowStart < clipMinY) {
				rowStart = clipMinY;
			}
			// rowEnd is exclusive, so clamping it to clipMaxY stops just above that row.
			if (rowEnd >= clipMaxY) {
				rowEnd = clipMaxY;
			}

			int rowCount;
			// A horizontal edge has rowStart equal to rowEnd and is skipped here, which also keeps
			// the divisions by height below from dividing by zero.
			if ((rowCount = rowEnd - rowStart) > 0) {
				// yOffset is the fixed-point distance from the edge's top to the first covered
				// row. Every attribute is stepped forward by this amount so that it is sampled
				// exactly on the row.
				int yOffset = (rowStart << 10) - yTop;

				int xA = vertexData[0 + vA];
				int xB = vertexData[0 + vB];

				int uA = vertexData[3 + vA];
				int uB = vertexData[3 + vB];

				int tA = vertexData[4 + vA];
				int tB = vertexData[4 + vB];

				int wA = vertexData[5 + vA];
				int wB = vertexData[5 + vB];

				// Both the delta and height are 22.10 values, so the shift gives a per-row step in
				// 22.10. For example, x going from 0 to 10240 over height 5120 steps 2048 (2 px)
				// per row, and a yOffset of 512 starts curX at 1024.
				int stepX = (xB - xA << 10) / height;
				int curX = xA + (yOffset * stepX >> 10);

				int stepU = (uB - uA << 10) / height;
				int curU = uA + (yOffset * stepU >> 10);

				int stepT = (tB - tA << 10) / height;
				int curT = tA + (yOffset * stepT >> 10);

				int stepW = (wB - wA << 10) / height;
				int curW = wA + (yOffset * stepW >> 10);

				Scanline sl; EdgePoint e1;
				for (int row = rowStart; row < rowEnd; row++) {
					// alternate between the two edge slots of the row
					(e1 = (sl = scanlines[row]).edges[sl.count++ & 0x1]).x = curX; curX += stepX;
                    e1.u = curU; curU += stepU;
                    e1.v = curT; curT += stepT;
                    e1.shade = curW; curW += stepW;
				}
			}
		}
	}

	/**
	 * Writes every pixel of each span opaquely, using the texel scaled by the interpolated shade,
	 * including texels that are 0.
	 */
	public final void drawShaded(DrawState state, int[] pixels, int stride) {
		int clipTop = this.clipMinY;
		int clipBottom = this.clipMaxY;
		int clipLeft = this.clipMinX;
		int clipRight = this.clipMaxX;

		byte texIndex = state.texture;
		int[] texture = textures[texIndex];
		int shift = textureShifts[texIndex];

		Scanline[] scanlines = this.scanlines;

		int pixelIndex = clipTop * stride;
		// Despite its name, col counts rows, and pixelIndex follows it as the offset of that row's
		// first pixel in the buffer.
		for (int col = clipTop; col < clipBottom; col++) {
			Scanline sl;
			EdgePoint[] edges;
			EdgePoint e1, e2;
			// Whichever slot has the smaller x becomes the left edge, since binPrimitive stores
			// the edges in the order it met them.
			if ((edges = (sl = scanlines[col]).edges)[0].x < edges[1].x) {
				e1 = edges[0];
				e2 = edges[1];
			} else {
				e1 = edges[1];
				e2 = edges[0];
			}
			int x1 = e1.x;
			int x2 = e2.x;

			// Rounding up in the same way as the row setup fills pixel x when x1 <= x < x2; endX
			// is exclusive.
			int startX = x1 + 1023 >> 10;
			int endX = x2 + 1023 >> 10;

			if (startX < clipLeft) {
				startX = clipLeft;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}

			// When endX > startX, the span satisfies x2 > x1, so dx is positive in the divisions
			// below.
			if (endX > startX) { 
				int dx = x2 - x1;
				int startOff = (startX << 10) - x1;

				int u1 = e1.u;
				int u2 = e2.u;

				int v1 = e1.v;
				int v2 = e2.v;

				int w1 = e1.shade;
				int w2 = e2.shade;

				// These are per-pixel steps in 22.10; startOff pre-steps them from the exact left
				// edge to the centre-less start of the first whole pixel.
				int du = (u2 - u1 << 10) / dx;
				int dv = (v2 - v1 << 10) / dx;
				int dw = (w2 - w1 << 10) / dx;

				int curU = u1 + (startOff * du >> 10);
				int curV = v1 + (startOff * dv >> 10);
				int curW = w1 + (startOff * dw >> 10);

				int dst = pixelIndex + startX;
				for (int px = startX; px < endX; px++) {
					// The integer part of u picks the column and the integer part of v the row of
					// a texture that is 1 << shift texels wide. The coordinates are not wrapped,
					// so they must stay within the texture.
					int texel = texture[(curU >> 10) + ((curV >> 10) << shift)];
					int shade = curW >> 10;
					
					// Green is scaled alone, and red and blue are scaled together, since the 8
					// bits between them absorb the product when the shade is in 0..256. For
					// example, green 0x80 at shade 128 gives 0x400000, which is masked and shifted
					// to 0x004000 (0x40).
					pixels[dst++] = 0xFF000000 |
						(((texel & 0x00FF00) * shade & 0xFF0000) |
		                 ((texel & 0xFF00FF) * shade & 0xFF00FF00)) >> 8;

					curU += du; curV += dv; curW += dw;
				}
			}

			pixelIndex += stride;
		}
	}

	/**
	 * Skips texels that are 0 and averages every other shaded texel 50/50 with the pixel already
	 * in the buffer.
	 */
	protected final void renderTextured(DrawState state, int[] pixels, int stride) {
		int clipTop = this.clipMinY;
		int clipBottom = this.clipMaxY;
		int clipLeft = this.clipMinX;
		int clipRight = this.clipMaxX;

		byte texIndex = state.texture;
		int[] texture = textures[texIndex];
		int shift = textureShifts[texIndex];

		Scanline[] scanlines = this.scanlines;

		int pixelIndex = clipTop * stride;
		for (int col = clipTop; col < clipBottom; col++) {
			Scanline sl;
			EdgePoint[] edges;
			EdgePoint e1, e2;
			if ((edges = (sl = scanlines[col]).edges)[0].x < edges[1].x) {
				e1 = edges[0];
				e2 = edges[1];
			} else {
				e1 = edges[1];
				e2 = edges[0];
			}
			int x1 = e1.x;
			int x2 = e2.x;

			int startX = x1 + 1023 >> 10;
			int endX = x2 + 1023 >> 10;

			if (startX < clipLeft) {
				startX = clipLeft;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}

			if (endX > startX) { 
				int dx = x2 - x1;
				int startOff = (startX << 10) - x1;

				int u1 = e1.u;
				int u2 = e2.u;

				int v1 = e1.v;
				int v2 = e2.v;

				int w1 = e1.shade;
				int w2 = e2.shade;

				int du = (u2 - u1 << 10) / dx;
				int dv = (v2 - v1 << 10) / dx;
				int dw = (w2 - w1 << 10) / dx;

				int curU = u1 + (startOff * du >> 10);
				int curV = v1 + (startOff * dv >> 10);
				int curW = w1 + (startOff * dw >> 10);

				int dst = pixelIndex + startX;
				for (int px = startX; px < endX; px++) {
					int texel;
					if ((texel = texture[(curU >> 10) + ((curV >> 10) << shift)]) != 0) {
						int shade = curW >> 10;
						
						texel = (((texel & 0x00FF00) * shade & 0xFF0000) |
		                         ((texel & 0xFF00FF) * shade & 0xFF00FF00)) >> 8;

						// average of texel and destination, clamped per channel
						int sum;
						// Masking with 0xFCFCFC before halving keeps each halved channel inside
						// its own byte, so two full channels give 0x7E + 0x7E = 0xFC.
						int carry = (sum = ((texel & 0xFCFCFC) >> 1) + ((pixels[dst] & 0xFCFCFC) >> 1)) & 0x01010100;

						pixels[dst] = 0xFF000000 | (sum | (carry - (carry >> 8)));
					}

					dst++;
					curU += du; curV += dv; curW += dw;
				}
			}

			pixelIndex += stride;
		}
	}

	/**
	 * Like drawShaded, but texels equal to 0 leave the destination untouched, so 0 acts as
	 * transparent.
	 */
	protected final void renderFlat(DrawState state, int[] pixels, int stride) {
		int clipTop = this.clipMinY;
		int clipBottom = this.clipMaxY;
		int clipLeft = this.clipMinX;
		int clipRight = this.clipMaxX;

		byte texIndex = state.texture;
		int[] texture = textures[texIndex];
		int shift = textureShifts[texIndex];

		Scanline[] scanlines = this.scanlines;

		int pixelIndex = clipTop * stride;
		for (int col = clipTop; col < clipBottom; col++) {
			Scanline sl;
			EdgePoint[] edges;
			EdgePoint e1, e2;
			if ((edges = (sl = scanlines[col]).edges)[0].x < edges[1].x) {
				e1 = edges[0];
				e2 = edges[1];
			} else {
				e1 = edges[1];
				e2 = edges[0];
			}
			int x1 = e1.x;
			int x2 = e2.x;

			int startX = x1 + 1023 >> 10;
			int endX = x2 + 1023 >> 10;

			if (startX < clipLeft) {
				startX = clipLeft;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}

			if (endX > startX) { 
				int dx = x2 - x1;
				int startOff = (startX << 10) - x1;

				int u1 = e1.u;
				int u2 = e2.u;

				int v1 = e1.v;
				int v2 = e2.v;

				int w1 = e1.shade;
				int w2 = e2.shade;

				int du = (u2 - u1 << 10) / dx;
				int dv = (v2 - v1 << 10) / dx;
				int dw = (w2 - w1 << 10) / dx;

				int curU = u1 + (startOff * du >> 10);
				int curV = v1 + (startOff * dv >> 10);
				int curW = w1 + (startOff * dw >> 10);

				int dst = pixelIndex + startX;
				for (int px = startX; px < endX; px++) {
					int texel;
					if ((texel = texture[(curU >> 10) + ((curV >> 10) << shift)]) != 0) {
						int shade = curW >> 10;

						pixels[dst] = 0xFF000000 | (((texel & 0x00FF00) * shade & 0xFF0000) | 
											        ((texel & 0xFF00FF) * shade & 0xFF00FF00)) >> 8;
					}

					dst++;
					curU += du; curV += dv; curW += dw;
				}
			}

			pixelIndex += stride;
		}
	}

	protected final void renderFaded(DrawState state, int alpha, int[] pixels, int stride) {
		int clipTop = this.clipMinY;
		int clipBottom = this.clipMaxY;
		int clipLeft = this.clipMinX;
		int clipRight = this.clipMaxX;

		byte texIndex = state.texture;
		int[] texture = textures[texIndex];
		int shift = textureShifts[texIndex];

		Scanline[] scanlines = this.scanlines;

		int pixelIndex = clipTop * stride;
		// alpha is expected in 0..255; each channel becomes (texel*alpha + dest*(256-alpha)) >> 8.
		int invAlpha = 256 - alpha;
		for (int col = clipTop; col < clipBottom; col++) {
			Scanline sl;
			EdgePoint[] edges;
			EdgePoint e1, e2;
			if ((edges = (sl = scanlines[col]).edges)[0].x < edges[1].x) {
				e1 = edges[0];
				e2 = edges[1];
			} else {
				e1 = edges[1];
				e2 = edges[0];
			}
			int x1 = e1.x;
			int x2 = e2.x;

			int startX = x1 + 1023 >> 10;
			int endX = x2 + 1023 >> 10;

			if (startX < clipLeft) {
				startX = clipLeft;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}

			if (endX > startX) { 
				int dx = x2 - x1;
				int startOff = (startX << 10) - x1;

				int u1 = e1.u;
				int u2 = e2.u;

				int v1 = e1.v;
				int v2 = e2.v;

				int w1 = e1.shade;
				int w2 = e2.shade;

				int du = (u2 - u1 << 10) / dx;
				int dv = (v2 - v1 << 10) / dx;
				int dw = (w2 - w1 << 10) / dx;

				int curU = u1 + (startOff * du >> 10);
				int curV = v1 + (startOff * dv >> 10);
				int curW = w1 + (startOff * dw >> 10);

				int dst = pixelIndex + startX;
				for (int px = startX; px < endX; px++) {
					int texel;
					if ((texel = texture[(curU >> 10) + ((curV >> 10) << shift)]) != 0) {
						int shade = curW >> 10;

						texel = (((texel & 0x00FF00) * shade & 0xFF0000) |
		                         ((texel & 0xFF00FF) * shade & 0xFF00FF00)) >> 8;

		                int old;
		                // For example, with alpha 64, a green texel of 0x80 over a destination
		                // green of 0x40 gives (0x80*64 + 0x40*192) >> 8 = 0x50.
		                pixels[dst] = 0xFF000000 | ((((texel & 0x00FF00) * alpha) + (((old = pixels[dst]) & 0x00FF00) * invAlpha) & 0xFF0000) | 
			                                        (((texel & 0xFF00FF) * alpha) + ((old & 0xFF00FF) * invAlpha) & 0xFF00FF00)) >> 8;
					}

					dst++;
					curU += du; curV += dv; curW += dw;
				}
			}

			pixelIndex += stride;
		}
	}

	/**
	 * Adds each shaded nonzero texel to the destination, with every channel saturating at 0xFF.
	 */
	protected final void renderGouraud(DrawState state, int[] pixels, int stride) {
		int clipTop = this.clipMinY;
		int clipBottom = this.clipMaxY;
		int clipLeft = this.clipMinX;
		int clipRight = this.clipMaxX;

		byte texIndex = state.texture;
		int[] texture = textures[texIndex];
		int shift = textureShifts[texIndex];

		Scanline[] scanlines = this.scanlines;

		int pixelIndex = clipTop * stride;
		for (int col = clipTop; col < clipBottom; col++) {
			Scanline sl;
			EdgePoint[] edges;
			EdgePoint e1, e2;
			if ((edges = (sl = scanlines[col]).edges)[0].x < edges[1].x) {
				e1 = edges[0];
				e2 = edges[1];
			} else {
				e1 = edges[1];
				e2 = edges[0];
			}
			int x1 = e1.x;
			int x2 = e2.x;

			int startX = x1 + 1023 >> 10;
			int endX = x2 + 1023 >> 10;

			if (startX < clipLeft) {
				startX = clipLeft;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}

			if (endX > startX) { 
				int dx = x2 - x1;
				int startOff = (startX << 10) - x1;

				int u1 = e1.u;
				int u2 = e2.u;

				int v1 = e1.v;
				int v2 = e2.v;

				int w1 = e1.shade;
				int w2 = e2.shade;

				int du = (u2 - u1 << 10) / dx;
				int dv = (v2 - v1 << 10) / dx;
				int dw = (w2 - w1 << 10) / dx;

				int curU = u1 + (startOff * du >> 10);
				int curV = v1 + (startOff * dv >> 10);
				int curW = w1 + (startOff * dw >> 10);

				int dst = pixelIndex + startX;
				for (int px = startX; px < endX; px++) {
					int texel;
					if ((texel = texture[(curU >> 10) + ((curV >> 10) << shift)]) != 0) {
						int shade = curW >> 10;

						// The unsigned shift leaves zeros in the top byte before the addition
						// below.
						texel = (((texel & 0x00FF00) * shade & 0xFF0000) |
		                         ((texel & 0xFF00FF) * shade & 0xFF00FF00)) >>> 8;
		                
						// saturating per-channel add
		                int sum;
						// Dropping each channel's lowest bit means that an overflow lands exactly
						// on the bit above that channel. The expression carry - (carry >> 8) turns
						// that bit into 0xFF for the channel, so red 0xC0 + 0x80 sets carry
						// 0x1000000 and becomes 0xFF0000.
						int carry = (sum = (texel & 0xFEFEFE) + (pixels[dst] & 0xFEFEFE)) & 0x01010100;

						pixels[dst] = 0xFF000000 | (sum | (carry - (carry >> 8)));
					}

					dst++;
					curU += du; curV += dv; curW += dw;
				}
			}

			pixelIndex += stride;
		}
	}

	protected final void renderSolid(DrawState state, int[] pixels, int stride) {}
}
