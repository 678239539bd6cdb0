/*
 * Builds a software-rendered 3D frame. addObject culls a model against the camera frustum, drops
 * back faces, lights, clips and projects each polygon, then appends its vertices to polyData and a
 * DrawState to polys. flush sorts those DrawStates farthest first and hands each to the rasterizer
 * chosen by the low nibble of its mode, writing into pixels; paint flushes and then blits pixels
 * to a Graphics. reset must run before a frame so the batch counters are zero and ready is set.
 * Lines and rectangles are drawn straight into pixels, clipped to clipRect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneBuffer {

    /**
     * Frame buffer of width*height ARGB ints; paint blits it with scanlength width, and all
     * drawing indexes it as x + y * width.
     */
    public int[] pixels;
    public int[] backgroundRows;
    public int viewX;
    public int viewY;
    public int width;
    public int height;
    /**
     * Clip rectangle as left, top, right, bottom; the span fills and regionCode treat right and
     * bottom as exclusive.
     */
    public final int[] clipRect = new int[4];
    public final int[] viewBounds = new int[4];
    private final int[] clippedLine = new int[4];
    public final int[] bounds = new int[4];
    /**
     * Room for 8 vertices of 6 ints each (x, y, z, u, v, light << 10); vertices are assembled here
     * before clipping.
     */
    private final int[] vertexScratch = new int[48];
    /**
     * Second buffer that the plane clipper ping-pongs with vertexScratch; a polygon kept after
     * clipping ends up here before it is emitted.
     */
    private final int[] polyScratch = new int[48];
    public int polyDataLength;
    /**
     * Projected vertex stream for the batch at 6 ints per vertex, so 49152 ints hold 8192
     * vertices; DrawState.offset points into it and polyDataLength is the next free index.
     */
    public int[] polyData = new int[49152];
    public int polyCount;
    /**
     * addObject reuses these DrawState slots rather than allocating them, so every slot it reaches
     * must already hold an object.
     */
    public DrawState[] polys = new DrawState[1024];
    private int textureCount;
    /**
     * Per-batch texture table with four entries: getTextureIndex fills these parallel arrays until
     * flush or reset sets textureCount back to 0.
     */
    private int[] textureMasks = new int[4];
    private int[][] textureData = new int[4][];
    public Camera camera;
    /**
     * Set by reset; while it is false, addObject lowers per-vertex shading (shade 2) to 0.
     */
    public boolean ready;
    /**
     * When set, addObject forces alpha to 0 unless it is 4.
     */
    private boolean alphaDisabled;
    /**
     * setLighting replaces these defaults; every light level built from them is clamped to
     * ambientLevel..255.
     */
    private int lightScale = 275;
    private int ambientLevel = 16;
    private Vector3 lightVector;
    private Vector3 tempVector;
    private static final Vector3 scratchVector = new Vector3();

    static {
        new Vector3();
        new Vector3();
        new Vector3();
    }

    /**
     * Overrides for the model's type, shade and alpha in addObject; -1 means the model's own value
     * is used.
     */
    private int forcedType = -1;
    private int forcedShade = -1;
    private int forcedAlpha = -1;
    /**
     * Multiplier from average vertex depth to the DrawState sort key; when it is 0 every key is 0
     * and addObject flushes after each object.
     */
    public int polyScale;
    /**
     * Static and shared by all instances, so each constructor replaces the renderers; slots 10 and
     * 11 stay null and flush skips them.
     */
    private static final Rasterizer[] polyRenderers = new Rasterizer[12];
    /**
     * Counts of objects that passed culling and of polygons emitted, both zeroed by reset.
     */
    private static int renderedCount;
    private static int emittedCount;
    /**
     * Handed to the rasterizers through setLookupTables in flush.
     */
    public int[] spriteTable;

    public SceneBuffer() {
        lightVector = new Vector3(1024, -1024, -128);
        lightVector.normalize();
        tempVector = new Vector3();

        polyRenderers[0] = new TextureSpanRenderer();
        polyRenderers[1] = new TextureSpanRenderer();
        polyRenderers[2] = new ScanlineRenderer2();
        polyRenderers[3] = new ScanlineRenderer();
        polyRenderers[4] = new SpanFiller();
        polyRenderers[5] = new GradientSpanRenderer();
        polyRenderers[6] = new SolidSpanRenderer();
        polyRenderers[7] = new SolidSpanRenderer();
        polyRenderers[8] = new SolidSpanRenderer();
        polyRenderers[9] = new SpriteRenderer();
    }

    public final void setLighting(int i) {
        // Reads five values from resource row i. The first two set the ambient level and the
        // scale: 0 and 1024 give 256*255>>10 = 63 and 1024*255>>10 = 255. The last three form the
        // light direction, which is then normalized.
        ambientLevel = (256 + ResourceCache.getPixel(990, i, 0)) * 255 >> 10;
        lightScale = ResourceCache.getPixel(990, i, 1) * 255 >> 10;
        int x = ResourceCache.getPixel(990, i, 2);
        int y = ResourceCache.getPixel(990, i, 3);
        int z = ResourceCache.getPixel(990, i, 4);
        lightVector.set(x, y, z);
        lightVector.normalize();
    }

    public final void setAlphaBlending(boolean b) {
        // Stored inverted, so the field's default of false means blending is on.
        alphaDisabled = !b;
    }

    public final void reset() {
        // Starts a new batch; the static counters are shared by every SceneBuffer.
        textureCount = 0;
        polyDataLength = 0;
        polyCount = 0;
        renderedCount = 0;
        emittedCount = 0;
        ready = true;
    }

    public final void paint(Graphics g, boolean b) {
        // Rasterizes the pending batch first so that pixels holds this frame; b is drawRGB's
        // processAlpha flag.
        flush();
        DisplayUtil.drawPixelsClipped(g, pixels, viewX, viewY, 0, 0, width, height, width, b);
    }

    public final void flush() {
        // Rasterizers read vertices, textures, masks and the sprite table through these shared
        // tables, so they must be set before any renderPrimitive call.
        Rasterizer.setLookupTables(this, polyData, textureData, textureMasks, spriteTable);
        int count = polyCount;
        DrawState[] polyArr = polys;
        // sort by depth key, farthest first
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                DrawState polyA = polyArr[i];
                DrawState polyB = polyArr[j];
                // Exchange sort on depth, O(n²) in polyCount; a larger key counts as farther and
                // is drawn first, so nearer polygons overwrite it.
                if (polyA.depth < polyB.depth) {
                    polyArr[i] = polyB;
                    polyArr[j] = polyA;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            DrawState poly = polyArr[i];
            // mode is a signed byte; & 0xFF drops the sign extension so the high nibble is
            // packAttributes' alpha. For example, mode 69 gives renderer 5 and flag 4.
            int mode = poly.mode & 0xFF;
            int modeType = mode & 0x0F;
            int modeFlag = mode >>> 4;
            Rasterizer renderer = polyRenderers[modeType];
            if (renderer != null) {
                renderer.renderPrimitive(modeFlag, poly, pixels, width);
            }
        }
        // Clearing here lets a frame be flushed several times, as addObject does when polyScale is
        // 0, without emitting the same polygons again.
        textureCount = 0;
        polyDataLength = 0;
        polyCount = 0;
    }

    public static byte packAttributes(int type, int shade, int alpha) {
        // The low nibble type*3+shade selects the renderer in flush (type 1 with shade 2 gives 5);
        // alpha sits in the high nibble, so alpha 4 makes 5 | 64 = 69.
        return (byte) (type * 3 + shade | alpha << 4);
    }

    /**
     * Row index of resource 728 supplies the model's arrays and render attributes; camera must be
     * set and the frame reset before this is called.
     */
    public final void addObject(int index, Basis basis, Vector3 pos) {
        // bit per frustum plane that the object may cross
        int mask = (1 << 6) - 1;
        int boundsData;
        // Column 11, when non-negative, names a bound: its center is in entries 0..2, and entry 3
        // is compared against squared distances divided by 1024.
        if ((boundsData = ResourceCache.getPixel(728, index, 11)) >= 0) {
            Vector3 scaledPos = scratchVector;
            int[] boundsArr = ResourceCache.getIntArray(boundsData);
            int j = boundsArr[3];
            scaledPos.setFromArray(boundsArr, 0);
            Camera cam = camera;
            basis.transformAndOffset(scaledPos, pos);
            Vector3 worldOrigin = cam.tempVecB;
            long dx = worldOrigin.coordX - scaledPos.coordX;
            long dy = worldOrigin.coordY - scaledPos.coordY;
            long dz = worldOrigin.coordZ - scaledPos.coordZ;
            // Squared distance to cam.tempVecB, divided by 1024; the object is skipped when this
            // exceeds entry 3 plus cam.segmentCount.
            int dist = (int) (dx * dx + dy * dy + dz * dz >> 10);
            if (dist > j + cam.segmentCount) {
                return;
            }
            int x = scaledPos.coordX;
            int y = scaledPos.coordY;
            int z = scaledPos.coordZ;
            int planeMask = 0;
            Vector3[] planes = cam.worldPoints;
            int[] distances = cam.vertexDepths;
            for (int k = 0; k < 6; k++) {
                Vector3 plane = planes[k];
                // Signed distance of the center from frustum plane k. A squared value beyond the
                // bound puts the object wholly on one side, and a negative side rejects it.
                long dot = plane.coordX * x + plane.coordY * y + plane.coordZ * z >> 10;
                long diff = dot - distances[k];
                if (diff * diff >> 10 > j) {
                    if (diff < 0L) {
                        mask = -1;
                        break;
                    }
                } else {
                    // The center lies within the bound of plane k, so the object may straddle it
                    // and its polygons are clipped against that plane.
                    planeMask |= 1 << k;
                }
            }
            if (mask == -1) {
                return;
            }
            // Only straddled planes are clipped; with no bound data, mask stays 63 and all six
            // planes are used.
            mask = planeMask;
        }
        // Each column holds a resource id; the tests on columns 5 and 11 treat negative ids as
        // absent.
        int vertexData = ResourceCache.getPixel(728, index, 3);
        int normalData = ResourceCache.getPixel(728, index, 4);
        int polyData = ResourceCache.getPixel(728, index, 5);
        int colorData = ResourceCache.getPixel(728, index, 6);
        int texData = ResourceCache.getPixel(728, index, 9);
        int texMap = ResourceCache.getPixel(728, index, 10);
        int light = ResourceCache.getPixel(728, index, 8);
        int type = ResourceCache.getPixel(728, index, 0);
        int shade = ResourceCache.getPixel(728, index, 1);
        int alpha = ResourceCache.getPixel(728, index, 2);
        // A non-zero column 12 turns off the back-face test below.
        int flag = ResourceCache.getPixel(728, index, 12) != 0 ? 1 : 0;

        if (forcedType != -1) {
            type = forcedType;
        }
        if (forcedShade != -1) {
            shade = forcedShade;
        }
        if (forcedAlpha != -1) {
            alpha = forcedAlpha;
        }
        // This runs after the overrides, so a forced alpha is also reset unless it is 4.
        if (alphaDisabled && alpha != 4) {
            alpha = 0;
        }
        if (shade == 2 && !ready) {
            shade = 0;
        }

        byte packedAttrs = packAttributes(type, shade, alpha);
        int[] vertices = ResourceCache.getIntArray(vertexData);
        int[] polyGroups = ResourceCache.getIntArray(colorData);
        int[] indices = ResourceCache.getIntArray(normalData);
        // Type 0 is textured. Shade 2 lights each vertex using normals from column 5, and shade 1
        // lights each face once. A non-negative column 5 also means each vertex index in the
        // polygon list is followed by a normal index.
        int hasTexture = type == 0 ? 1 : 0;
        int hasLighting = shade == 2 ? 1 : 0;
        int hasExtra = shade == 1 && hasLighting == 0 ? 1 : 0;
        int texIdx = polyData >= 0 ? 1 : 0;
        int[] texCoords = null;
        int[] normalIndices = null;
        int texIndex = -1;
        if (hasTexture != 0) {
            texCoords = ResourceCache.getIntArray(texMap);
            texIndex = getTextureIndex(texData);
        }
        if (hasLighting != 0) {
            normalIndices = ResourceCache.getIntArray(polyData);
        }

        // Vertex rows are stride ints wide with x, y and z first. polyGroups starts with the
        // polygon count, followed for each polygon by a vertex count and its indices.
        int stride = ResourceCache.getWidth(vertexData);
        int polyCount = polyGroups[0];
        int vi = 0;
        int lightX = 0;
        int lightY = 0;
        int lightZ = 0;
        int direction = 0;

        int polyMode;
        // The light is rotated into the model's frame once per object, so face and vertex normals
        // are dotted with it without being transformed.
        if (hasLighting != 0 || hasExtra != 0) {
            tempVector.copyFrom(lightVector);
            basis.inverseRotate(tempVector);
            lightX = tempVector.coordX;
            lightY = tempVector.coordY;
            lightZ = tempVector.coordZ;
        }

        // From here on, the eye and axes are compared directly with the model's untransformed
        // vertices.
        camera.updateCamera(pos, basis);
        renderedCount++;
        int groupIdx = 0;
        polyMode = 1;

        int ix, iy, iz;
        for (direction = 0; direction < polyCount; direction++) {
            int vertexCount = polyGroups[polyMode++];
            // Three face-normal components per polygon are read before culling, so groupIdx stays
            // aligned when faces are skipped.
            ix = indices[groupIdx++];
            iy = indices[groupIdx++];
            iz = indices[groupIdx++];
            // polyMode now points at the first vertex index, whose vertex serves as a point on the
            // face for the back-face test.
            int vi2 = polyGroups[polyMode];
            int vx = vertices[vi2 *= stride];
            int vy = vertices[vi2 + 1];
            int vz = vertices[vi2 + 2];
            if (flag == 0) {
                // back-face test against the eye position
                if ((camera.eyeX - vx) * ix + (camera.eyeY - vy) * iy + (camera.eyeZ - vz) * iz <= 0) {
                    // Skipping a face must advance every parallel cursor: its vertex indices, its
                    // interleaved normal indices and two texture coordinates per vertex.
                    polyMode += vertexCount;
                    if (texIdx != 0) {
                        polyMode += vertexCount;
                    }
                    vi += vertexCount << 1;
                    continue;
                }
            }

            int lightValue = -1;
            if (hasExtra != 0) {
                scratchVector.set(lightX, lightY, lightZ);
                // Flat shade: raw is the negated dot of the light with the face normal, >> 10. Raw
                // 512 gives 512*275>>10 = 137, plus ambient 16 = 153, then clamped to
                // ambient..255.
                int raw = -(int) ((long) scratchVector.coordX * ix + (long) scratchVector.coordY * iy
                        + (long) scratchVector.coordZ * iz >> 10);
                lightValue = raw * lightScale >> 10;
                // Faces turned away from the light give a negative term and fall to the ambient
                // floor.
                if ((lightValue += ambientLevel) < ambientLevel) {
                    lightValue = ambientLevel;
                }
                if (lightValue > 255) {
                    lightValue = 255;
                }
            }

            int off = 0;
            int[] polyComponents = vertexScratch;
            int j;
            for (j = 0; j < vertexCount; j++) {
                // Each vertex becomes 6 ints in vertexScratch; u and v come from texCoords in
                // order, advancing vi by two.
                int vIndex = polyGroups[polyMode++] * stride;
                polyComponents[0 + off] = vertices[0 + vIndex];
                polyComponents[1 + off] = vertices[1 + vIndex];
                polyComponents[2 + off] = vertices[2 + vIndex];
                if (hasTexture != 0) {
                    polyComponents[3 + off] = texCoords[vi++];
                    polyComponents[4 + off] = texCoords[vi++];
                }
                if (hasLighting != 0) {
                    int nIndex = polyGroups[polyMode++] * stride;
                    // Same formula as the flat shade but with the vertex normal. The level is
                    // stored << 10 in slot 5, which the clipper interpolates along with the other
                    // slots.
                    int raw = -(lightX * normalIndices[0 + nIndex] + lightY * normalIndices[1 + nIndex] + lightZ * normalIndices[2 + nIndex]) >> 10;
                    if ((lightValue = (raw * lightScale >> 10) + ambientLevel) < ambientLevel) {
                        lightValue = ambientLevel;
                    }
                    if (lightValue > 255) {
                        lightValue = 255;
                    }
                    polyComponents[5 + off] = lightValue << 10;
                } else if (texIdx != 0) {
                    // Without per-vertex lighting, the interleaved normal index is skipped.
                    polyMode++;
                }
                off += 6;
            }

            Camera cam = camera;
            int finalCount = vertexCount;
            int polySize;
            polySize = 6;
            int[] src = polyComponents;
            int[] dst = polyScratch;
            clip: {
                // Sutherland-Hodgman clipping, one plane per set bit of mask; each pass reads src,
                // writes dst, and then the two swap.
                if (mask != 0) {
                    Vector3[] clipPlanes = cam.viewPoints;
                    int[] clipDists = cam.vertexOffsets;
                    for (int p = 0; p < 6; p++) {
                        if ((mask & 1 << p) != 0) {
                            Vector3 axis = clipPlanes[p];
                            int clipDist = clipDists[p];
                            int count = finalCount;
                            int stride2 = polySize;
                            int[] dstPoly = dst;
                            int[] srcPoly = src;
                            int clipP = clipDist;
                            Vector3 npl = axis;
                            int outIdx = 0;
                            int inIdx = 0;
                            int totalElements = count * stride2;

                            // A vertex is inside when its dot with the plane, >> 10, is at least
                            // clipDist; the first vertex seeds the state for the previous edge
                            // end.
                            int distA = npl.coordX * srcPoly[0] + npl.coordY * srcPoly[1] + npl.coordZ * srcPoly[2] >> 10;
                            int prevDist = distA;
                            int prevInside = distA >= clipP ? 1 : 0;
                            int finalCount2 = 0;
                            for (int k = 0; k < count; k++) {
                                if (prevInside != 0) {
                                    System.arraycopy(srcPoly, inIdx, dstPoly, outIdx, stride2);
                                    outIdx += stride2;
                                    finalCount2++;
                                }

                                int nextIdx = inIdx + stride2;
                                // Wraps around so the last edge runs from the final vertex back to
                                // the first.
                                if (nextIdx >= totalElements) {
                                    nextIdx = 0;
                                }

                                int distB = npl.coordX * srcPoly[0 + nextIdx] + npl.coordY * srcPoly[1 + nextIdx]
                                        + npl.coordZ * srcPoly[2 + nextIdx] >> 10;
                                int nextInside = distB >= clipP ? 1 : 0;

                                // Only edges that cross the plane add a vertex. Because one end is
                                // below clipP and the other is at or above it, distB - prevDist is
                                // never 0.
                                if (prevInside != nextInside) {
                                    // 8.24 fixed-point intersection parameter
                                    long t = ((long) (clipP - prevDist) << 24) / (distB - prevDist);

                                    // All six slots (position, texture and light) are
                                    // interpolated. With prevDist -100, distB 300 and clipP 0, t
                                    // is a quarter, so an x running from 0 to 400 yields 100.
                                    for (int m = 0; m < stride2; m++) {
                                        long start = srcPoly[inIdx + m];
                                        long end = srcPoly[nextIdx + m];
                                        long diff = (end - start) * t;
                                        long lerp = diff >> 24;
                                        dstPoly[outIdx + m] = (int) (start + lerp);
                                    }

                                    outIdx += stride2;
                                    finalCount2++;
                                }

                                prevInside = nextInside;
                                prevDist = distB;
                                inIdx += stride2;
                            }

                            finalCount = finalCount2;
                            // Fewer than three vertices cannot form a polygon; leaving the block
                            // skips the copy, and the face is dropped below.
                            if (finalCount2 < 3) {
                                break clip;
                            }
                            int[] tmp = src;
                            src = dst;
                            dst = tmp;
                        }
                    }
                }

                // the result must end up in polyScratch
                if (dst != polyComponents || mask == 0) {
                    // The result is in src. After an odd number of passes that is polyScratch, and
                    // dst is vertexScratch. After an even number of passes, or none, the result is
                    // still in vertexScratch and is copied over.
                    System.arraycopy(polyComponents, 0, polyScratch, 0, 6 * finalCount);
                }
            }

            int clippedVertexCount = finalCount;
            int j2 = finalCount;
            // A face is emitted only if at least three vertices remain. The arraycopy carries u, v
            // and light, and projection then overwrites x, y and z.
            if (j2 > 2) {
                j2 *= 6;
                DrawState groupState = polys[this.polyCount++];
                groupState.mode = packedAttrs;
                System.arraycopy(polyScratch, 0, this.polyData, polyDataLength, j2);
                Camera camera1 = this.camera;
                int[] inArr = polyScratch;
                int[] outArr = this.polyData;
                int dstOff = polyDataLength;
                int inIdx = 0;
                int depthSum = 0;
                // project the clipped vertices to screen space
                for (int l = 0; l < clippedVertexCount; l++) {
                    int tx = inArr[0 + inIdx];
                    int ty = inArr[1 + inIdx];
                    int tz = inArr[2 + inIdx];
                    int dotX = tx - camera1.eyeX;
                    int dotY = ty - camera1.eyeY;
                    int dotZ = tz - camera1.eyeZ;
                    int camX = camera1.xAxisInvX * dotX + camera1.xAxisInvY * dotY + camera1.xAxisInvZ * dotZ;
                    int camY = camera1.yAxisInvX * dotX + camera1.yAxisInvY * dotY + camera1.yAxisInvZ * dotZ;
                    // camX and camY are divided by depth (the perspective step), offset by screenX
                    // and screenY, and scaled by the projection factors >> 10; depth is kept in
                    // slot 2.
                    int depth = camera1.zAxisX * dotX + camera1.zAxisY * dotY + camera1.zAxisZ * dotZ >> 10;
                    outArr[0 + dstOff] = (camX / depth - camera1.screenX) * camera1.xProjScale >> 10;
                    outArr[1 + dstOff] = (camY / depth - camera1.screenY) * camera1.yProjScale >> 10;
                    outArr[2 + dstOff] = depth;
                    depthSum += depth;
                    dstOff += 6;
                    inIdx += 6;
                }

                // The sort key is the mean depth times polyScale: depths 100, 200 and 300 with
                // polyScale 2 give 400.
                groupState.depth = (depthSum / clippedVertexCount) * polyScale;
                groupState.segments = (byte) clippedVertexCount;
                groupState.offset = polyDataLength;
                // -1 when untextured; otherwise the slot returned by getTextureIndex.
                groupState.texture = (byte) texIndex;
                groupState.color = light;
                // The last light level computed for the face, or -1 when it is unlit; the byte
                // cast keeps only its low 8 bits.
                groupState.alpha = (byte) lightValue;
                polyDataLength += j2;
                emittedCount++;
            }
        }

        // With polyScale 0 every key is 0, so each object is rasterized at once, in submission
        // order.
        if (polyScale == 0) {
            flush();
        }
    }

    public final void fillRect(int color, int sx, int sy, int zIgn, int col) {
        // The rectangle is built from 0, sx, sy and zIgn in setRect's argument order, then cut to
        // clipRect; col is the value written.
        ResourceCache.setRect(bounds, 0, sx, sy, zIgn);
        ResourceCache.intersectRect(bounds, clipRect);
        if (ResourceCache.isEmpty(bounds)) {
            return;
        } else {
            int x = bounds[0];
            int y = bounds[1];
            int w = bounds[2] - x;
            int h = bounds[3] - y;
            int sw = width;
            // Start index of the row; each row writes w pixels, and the start advances by the
            // buffer width.
            int start = x + y * sw;
            for (int row = 0; row < h; row++) {
                int idx = start;
                for (int i = 0; i < w; i++) {
                    pixels[idx++] = col;
                }
                start += sw;
            }
        }
    }

    public final int getTextureIndex(int texId) {
        int count = textureCount;
        // Textures are matched by array identity, so a resource already used in this batch gets
        // its existing slot back.
        int[] data = ResourceCache.getIntArray(texId);
        for (int i = 0; i < count; i++) {
            if (textureData[i] == data) {
                return i;
            }
        }

        textureData[count] = data;
        int w = ResourceCache.getWidth(texId);
        int v = w;
        // Copies w's highest set bit into every lower bit, so 100 becomes 127; GameLoop.bitCount
        // of that value, minus one, is stored as the texture's mask.
        v |= w >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        int mask = GameLoop.bitCount(v |= v >> 16) - 1;
        textureMasks[count] = mask;
        textureCount++;
        return count;
    }

    /**
     * Cohen-Sutherland outcode: 1 left, 2 right, 4 above, 8 below, with rect[2] and rect[3]
     * exclusive.
     */
    private static int regionCode(int[] rect, int x, int y) {
        int code = 0;
        if (x < rect[0]) {
            code |= 1;
        } else if (x >= rect[2]) {
            code |= 2;
        }
        if (y < rect[1]) {
            code |= 4;
        } else if (y >= rect[3]) {
            code |= 8;
        }
        return code;
    }

    private void fillHorizontalSpan(int x, int y, int width, int color) {
        // Rows outside the clip are dropped entirely; otherwise the span is trimmed on both sides.
        if (y < clipRect[1] || y >= clipRect[3]) {
            return;
        }
        int clipLeft = clipRect[0];
        if (x < clipLeft) {
            width += x - clipLeft;
            x = clipLeft;
        }
        int rightEdge = x + width;
        int clipRight = clipRect[2];
        if (rightEdge > clipRight) {
            width = clipRight - x;
        }
        // This also catches spans lying wholly left or right of the clip, whose trimmed width is
        // not positive.
        if (width <= 0) {
            return;
        } else {
            int idx = x + y * this.width;
            int remaining = width;
            int c = color;
            int[] buf = this.pixels;
            while (--remaining >= 0) {
                buf[idx++] = c;
            }
        }
    }

    private void fillVerticalSpan(int x, int y, int height, int color) {
        // Same clipping as fillHorizontalSpan with the axes swapped; each step moves one row down
        // by width.
        if (x < clipRect[0] || x >= clipRect[2]) {
            return;
        }
        int clipTop = clipRect[1];
        if (y < clipTop) {
            height += y - clipTop;
            y = clipTop;
        }
        int bottom = y + height;
        int clipBottom = clipRect[3];
        if (bottom > clipBottom) {
            height = clipBottom - y;
        }
        if (height <= 0) {
            return;
        } else {
            int idx = x + y * width;
            int remaining = height;
            int c = color;
            int[] buf = pixels;
            while (--remaining >= 0) {
                buf[idx] = c;
                idx += width;
            }
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        // Coordinates arrive with 10 fractional bits and are truncated to whole pixels.
        x1 >>= 10;
        y1 >>= 10;
        x2 >>= 10;
        y2 >>= 10;
        if (x1 == x2) {
            if (y2 < y1) {
                // Axis-aligned lines become spans whose length is the difference, starting from
                // the smaller end, so the larger endpoint itself is not filled: 2 to 5 covers 2, 3
                // and 4.
                fillVerticalSpan(x1, y2, y1 - y2, color);
            } else {
                fillVerticalSpan(x1, y1, y2 - y1, color);
            }
            return;
        } else if (y1 == y2) {
            if (x2 < x1) {
                fillHorizontalSpan(x2, y1, x1 - x2, color);
            } else {
                fillHorizontalSpan(x1, y1, x2 - x1, color);
            }
            return;
        }
        int[] clip = clipRect;
        int left = clip[0];
        int top = clip[1];
        // Right and bottom are made inclusive so that clipped endpoints land on drawable pixels.
        int right = clip[2] - 1;
        int bottom = clip[3] - 1;
        int[] clipped = clippedLine;
        int code1 = regionCode(clip, x1, y1);
        int code2 = regionCode(clip, x2, y2);
        boolean visible = true;

        // Cohen-Sutherland clipping
        while (true) {
            // Both ends inside means the line is accepted; both outside across the same edge means
            // it is rejected.
            if ((code1 | code2) == 0) {
                clipped[0] = x1;
                clipped[1] = y1;
                clipped[2] = x2;
                clipped[3] = y2;
                break;
            } else if ((code1 & code2) != 0) {
                visible = false;
                break;
            }

            // Moves an outside endpoint onto the edge its outcode names, using integer division,
            // then recomputes that endpoint's code.
            int code = code1 != 0 ? code1 : code2;
            int nx = 0;
            int ny = 0;
            if ((code & 1) != 0) {
                nx = left;
                ny = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
            } else if ((code & 2) != 0) {
                nx = right;
                ny = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
            } else if ((code & 4) != 0) {
                ny = top;
                nx = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
            } else if ((code & 8) != 0) {
                ny = bottom;
                nx = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
            }

            if (code == code1) {
                x1 = nx;
                y1 = ny;
                code1 = regionCode(clip, x1, y1);
            } else {
                x2 = nx;
                y2 = ny;
                code2 = regionCode(clip, x2, y2);
            }
        }

        if (!visible) {
            return;
        } else {
            int cx1 = clippedLine[0];
            int cy1 = clippedLine[1];
            int cx2 = clippedLine[2];
            int cy2 = clippedLine[3];
            int c = color;
            int dy = cy2;
            int dx = cx2;
            int cy = cy1;
            int cx = cx1;
            int sx = 1;
            int stride = width;
            int w;
            // sx and stride carry the direction, so the index steps work in any octant; step is
            // one diagonal move.
            if ((w = dx - cx) < 0) {
                w = -w;
                sx = -1;
            }
            int h;
            if ((h = dy - cy) < 0) {
                h = -h;
                stride = -stride;
            }

            // Bresenham drawn from both ends toward the middle
            int step = sx + stride;
            int idx1 = cx + cy * width;
            int idx2 = cx2 + cy2 * width;
            int[] buf = pixels;
            int p;
            // Steep case: the line moves one row per iteration, and changes column when err turns
            // positive; idx2 mirrors idx1 from the far end.
            if (w < h) {
                p = w << 1;
                int err = -h;
                int errStep = err << 1;
                // Each of the h >> 1 iterations plots two pixels, then the middle is added. h 4
                // gives 4 + 1 pixels and h 5 gives 4 + 2, which is h + 1 in both cases and covers
                // both ends.
                int len = h >> 1;
                while (len > 0) {
                    buf[idx1] = c;
                    buf[idx2] = c;
                    err += p;
                    if (err > 0) {
                        err += errStep;
                        idx1 += step;
                        idx2 -= step;
                    } else {
                        idx1 += stride;
                        idx2 -= stride;
                    }
                    len--;
                }
                buf[idx1] = c;
                if ((h & 1) != 0) {
                    buf[idx2] = c;
                }
            } else {
                // The shallow case mirrors the steep one, with columns as the major axis and w in
                // place of h.
                p = h << 1;
                int err = -w;
                int errStep = err << 1;
                int len = w >> 1;
                while (len > 0) {
                    buf[idx1] = c;
                    buf[idx2] = c;
                    err += p;
                    if (err > 0) {
                        err += errStep;
                        idx1 += step;
                        idx2 -= step;
                    } else {
                        idx1 += sx;
                        idx2 -= sx;
                    }
                    len--;
                }
                buf[idx1] = c;
                if ((w & 1) != 0) {
                    buf[idx2] = c;
                }
            }

        }
    }
}
