/*
 * Turns a list of curve segments into a piecewise-linear height profile and answers height queries
 * by position. load reads one row per segment from the segment table p_segments (curve id, x
 * offset, y offset), looks the curve id up in resource table 983 to find its point array, and
 * records each segment's offsets, point count and bounding box, plus the overall extents. valueAt
 * converts a fixed-point position to point units, finds the covering segment through findSegment,
 * and interpolates between the two neighbouring points there. load must run before any query,
 * because the lookups read the arrays it allocates.
 */
package unnamed;

public final class CurveTrack {
  static final int MBOOSTER_MAX_INSTANCES = 2;

  public CurveTrack(int ignored) {

  }

  boolean active;
  boolean reversed;
  private int minTop;
  int minStart;
  private int maxBottom;
  int maxEnd;
  /**
   * Count of fractional bits in the positions given to valueAt and in the values it returns; 5
   * means units of 1/32.
   */
  int shift = 5;

  /**
   * Segment hit by the last successful findSegment, tried first on the next lookup; load resets it
   * to 0.
   */
  private int cursor;
  int segmentCount;
  int[] segmentLengths;
  /**
   * Two ints per segment, x then y, added to every point of that segment.
   */
  int[] segmentOffsets;
  // left, top, right, bottom per segment
  int[] segmentBounds;
  /**
   * Each segment's point resource, read as interleaved x,y shorts; the bounds take the first x as
   * the left edge and the last x as the right edge.
   */
  short[][] segmentPoints;

  public final void load(
      int p_segments, boolean p_inverted) {
    this.reversed = p_inverted;
    if (p_segments < 0) {
      // No curve list: no segments, so the previous level's curves are not kept.
      this.segmentCount = 0;
      return;
    }
    this.cursor = 0;
    // The extents start at opposite extremes so that the first segment's bounds replace them.
    this.minStart = this.minTop = Integer.MAX_VALUE;
    this.maxEnd = this.maxBottom = Integer.MIN_VALUE;
    this.segmentCount = ResourceCache.getHeight(p_segments);
    this.segmentLengths = new int[this.segmentCount];
    this.segmentOffsets =
        new int[this.segmentCount << 1];
    this.segmentBounds =
        new int[this.segmentCount << 2];
    this.segmentPoints =
        new short[this.segmentCount][];

    for (int v_segment = 0;
        v_segment < this.segmentCount;
        ++v_segment) {
      int v_braid;
      int v_curveId =
          ResourceCache.getPixel(p_segments, v_segment, 0);
      int v_rowIndex = -1;
      // table 983 maps a curve id to its point resource
      if ((v_braid = ResourceCache.indexOfValue(983, 0, v_curveId))
          >= 0) {
        v_rowIndex = ResourceCache.getPixel(
            983, v_braid, 1);
      }
      int v_offsetX =
          ResourceCache.getPixel(p_segments, v_segment, 1);
      int v_offsetY =
          ResourceCache.getPixel(p_segments, v_segment, 2);
      int v_indexOffset = v_segment << 1;
      this.segmentOffsets[0 + v_indexOffset] = v_offsetX;
      this.segmentOffsets[1 + v_indexOffset] = v_offsetY;
      int v_pointCount =
          ResourceCache.getHeight(
              v_rowIndex);
      this.segmentLengths[v_segment] = v_pointCount;
      this.segmentPoints[v_segment] =
          ResourceCache
              .getShortArray(
                  v_rowIndex);
      int v_maxY = Integer.MIN_VALUE;
      int v_minY = Integer.MAX_VALUE;
      // By precedence this is (length - 1) << 1, the x of the last point; with 5 points it reads
      // index 8.
      short v_lastX = this.segmentPoints[v_segment][this.segmentLengths[v_segment]
          - 1 << 1];
      int v_firstX =
          this.segmentPoints[v_segment][0];
      // The y values sit at the odd indices 1, 3, 5 and so on, so the loop steps by 2.
      int v_pointIndex = 1;
      for (int v_point = 0; v_point < v_pointCount; ++v_point) {
        int v_y;
        if ((v_y = this.segmentPoints[v_segment][v_pointIndex]) < v_minY) {
          v_minY = v_y;
        }
        if (v_y > v_maxY) {
          v_maxY = v_y;
        }
        v_pointIndex += 2;
      }
      int v_left = v_firstX + v_offsetX;
      int v_right = v_lastX + v_offsetX;
      int v_top = v_minY + v_offsetY;
      int v_bottom = v_maxY + v_offsetY;
      int v_boundsIndex = v_segment << 2;
      this.segmentBounds[0 + v_boundsIndex] = v_left;
      this.segmentBounds[1 + v_boundsIndex] = v_top;
      this.segmentBounds[2 + v_boundsIndex] = v_right;
      this.segmentBounds[3 + v_boundsIndex] = v_bottom;
      if (this.minStart > v_left) {
        this.minStart = v_left;
      }
      if (this.maxEnd < v_right) {
        this.maxEnd = v_right;
      }
      if (this.minTop > v_top) {
        this.minTop = v_top;
      }
      if (this.maxBottom < v_bottom) {
        this.maxBottom = v_bottom;
      }
    }
  }

  /**
   * Returns 0 when no segment covers the position.
   */
  public final int valueAt(int p_position) {
    int v_index;
    if ((v_index = this.findSegment(p_position)) >= 0) {
      return this.interpolate(v_index, p_position);
    }
    return 0;
  }

  // checks the last hit segment first, then scans all
  int findSegment(int p_position) {
    // The comparison is in point units, and each segment's right edge is exclusive, so a position
    // equal to a segment's last x matches only another segment or yields -1.
    p_position >>= this.shift;
    int v_offset = this.cursor << 2;
    int v_start = this.segmentBounds[0 + v_offset];
    int v_end = this.segmentBounds[2 + v_offset];
    if (p_position >= v_start && p_position < v_end) {
      return this.cursor;
    }
    v_offset = 0;
    for (int v_segment = 0;
        v_segment < this.segmentCount;
        ++v_segment) {
      v_start = this.segmentBounds[0 + v_offset];
      v_end = this.segmentBounds[2 + v_offset];
      if (p_position >= v_start && p_position < v_end) {
        this.cursor = v_segment;
        return v_segment;
      }
      v_offset += 4;
    }
    return -1;
  }

  /**
   * Looks for the pair index i with x[i] <= p_x < x[i+1] in the interleaved array, and requires
   * ascending x. When low meets high before such a pair is found, it returns the last mid tried,
   * which may not contain p_x; interpolate then clamps that result.
   */
  public static int binarySearch(
      short[] p_points, int p_count, int p_x) {
    int v_high = p_count - 1;
    int v_low = 0;
    int v_mid = 0;
    int v_startX = 0;
    int v_endX = 0;
    do {
      v_mid = (v_low + v_high) >> 1;
      int v_pointIndex = v_mid << 1;
      v_startX = p_points[v_pointIndex];
      v_endX = p_points[v_pointIndex + 2];
      if (p_x < v_startX) {
        v_high = v_mid;
      } else {
        v_low = v_mid + 1;
      }
    } while ((p_x < v_startX || p_x >= v_endX)
      && v_low < v_high);
    return v_mid;
  }

  // linear interpolation with 10 fractional bits
  public final int interpolate(
      int p_index, int p_travelDistance) {
    int v_x =
        (p_travelDistance >> this.shift)
            - this.segmentOffsets[0 + (p_index << 1)];
    int v_count;
    int v_last =
        (v_count = this.segmentLengths[p_index]) - 1;
    short[] v_points =
        this.segmentPoints[p_index];
    int v_from;
    if ((v_from = binarySearch(v_points, v_count, v_x)) < 0) {
      v_from = 0;
    }
    // Keeps v_from at or below the second-to-last point, so v_to is its next neighbour and the two
    // x values differ as long as the segment has two or more points with distinct x.
    if (v_from > v_last - 1) {
      v_from = v_last - 1;
    }
    int v_to;
    if ((v_to = v_from + 1) > v_last) {
      v_to = v_last;
    }
    int v_fromIndex = v_from << 1;
    int v_toIndex = v_to << 1;
    p_travelDistance = v_points[v_fromIndex];
    // The fraction has 10 fractional bits. For example, with shift 5, a position of 3200 gives
    // 100; with an x offset of 20, x is 80. Between the points (60,10) and (100,30), the fraction
    // is (20 << 10) / 40 = 512, y is 10 + (512 * 20 >> 10) = 20, and with a y offset of 5 the
    // result is 25 << 5 = 800.
    int v_fraction = (v_x - p_travelDistance << 10)
        / (v_points[v_toIndex] - p_travelDistance);
    p_travelDistance = v_points[v_fromIndex + 1];
    int v_y = p_travelDistance + (v_fraction * (v_points[v_toIndex + 1]
        - p_travelDistance) >> 10);
    return (v_y + this.segmentOffsets[1
        + (p_index << 1)])
        << this.shift;
  }
}
