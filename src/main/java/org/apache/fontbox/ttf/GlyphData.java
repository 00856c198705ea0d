/*
 * Decodes one TrueType glyph outline, stored at a known stream offset, into an Android Path.
 * GlyphData only records the offset, and getPath hands it to the nested drawer. The drawer seeks
 * the stream, reads the header, and then takes one of two routes. A simple glyph has its flags and
 * delta coordinates turned into lines and quadratic curves. A compound glyph has each component's
 * path fetched recursively and transformed. Decode buffers and contour state are static fields
 * shared by every call, and the stream position is restored after a successful read.
 */
package org.apache.fontbox.ttf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.fontbox.util.BoundingBox;

public class GlyphData
{
	/**
	 * Absolute stream position of this glyph's record, set by initData; stays 0 until then.
	 */
	private long startOffset = 0L;

	public void initData(long offset)
			throws IOException
	{
		this.startOffset = offset;
	}

	public Path getPath(TTFDataStream data, GlyphData[] glyphs)
			throws IOException
	{
		GlyphDataDraw draw = new GlyphDataDraw();
		return draw.getPath(data, this.startOffset, glyphs);
	}

	private static class GlyphDataDraw
	{
		/**
		 * Component flag bits of a compound glyph record.
		 */
		static final private int ARG_1_AND_2_ARE_WORDS = 1;

		static final private int ARGS_ARE_XY_VALUES = 2;

		static final private int ROUND_XY_TO_GRID = 4;

		static final private int WE_HAVE_A_SCALE = 8;

		static final private int MORE_COMPONENTS = 32;

		static final private int WE_HAVE_AN_X_AND_Y_SCALE = 64;

		static final private int WE_HAVE_A_TWO_BY_TWO = 128;

		static final private int WE_HAVE_INSTRUCTIONS = 256;

		static final private int USE_MY_METRICS = 512;

		static final private int OVERLAP_COMPOUND = 1024;

		/**
		 * Per-point flag bits of a simple glyph.
		 */
		static final private int FLAG_ON_CURVE = 1;

		/**
		 * With FLAG_SHORT_X set, this bit marks the one-byte delta as positive; without it, a set
		 * bit means x repeats the previous value and no bytes are read.
		 */
		static final private int FLAG_X_MAGIC = 16;

		static final private int FLAG_SHORT_X = 2;

		static final private int FLAG_SHORT_Y = 4;

		static final private int FLAG_Y_MAGIC = 32;

		/**
		 * Overwritten with each glyph's header box and never returned.
		 */
		static private BoundingBox boundingBox = new BoundingBox();

		/**
		 * Scratch buffers reused across glyphs; each grows to the needed size and never shrinks.
		 */
		static private int[] endPointsOfContours = new int[50];

		static private byte[] flags = new byte[200];

		static private short[] xCoordinates = new short[200];

		static private short[] yCoordinates = new short[200];

		static private Point ptTmp = new Point();

		/**
		 * Contour walk state: off-curve points seen before the first on-curve point go to
		 * firstOff/secondOff for replay at contour end, and prevOff/prevOffMore hold pending
		 * control points.
		 */
		static private Point firstOn = null;

		static private Point firstOff = null;

		static private Point secondOff = null;

		static private Point prevOff = null;

		static private Point prevOffMore = null;

		/**
		 * Offsets of glyphs currently being decoded up the recursion chain.
		 */
		static private final Set<Long> offsetsInProgress = new HashSet<Long>();

		/**
		 * The first on-point of a contour starts it with moveTo; pending controls become curves,
		 * and two controls are split at their midpoint, e.g. controls (0,0) and (10,20) give the
		 * implied on-point (5,10); otherwise a straight line.
		 */
		static private final void addOnCurvePoint(Path pPath, Point pPtTmp) {
			if (firstOn == null) {
				firstOn = new Point(pPtTmp);
				pPath.moveTo(pPtTmp.x, pPtTmp.y);
			} else if (prevOff != null) {
				if(prevOffMore != null) {
					pPath.quadTo(prevOff.x, prevOff.y, (prevOff.x + prevOffMore.x) / 2f, (prevOff.y + prevOffMore.y) / 2f);
					pPath.quadTo(prevOffMore.x, prevOffMore.y, pPtTmp.x, pPtTmp.y);
				} else {
					pPath.quadTo(prevOff.x, prevOff.y, pPtTmp.x, pPtTmp.y);
				}
				prevOff = null;
				prevOffMore = null;
			} else {
				pPath.lineTo(pPtTmp.x, pPtTmp.y);
			}
		}
		static private final void addOffCurvePoint(Path pPath, Point pPtTmp) {
			// A third consecutive control flushes an implied on-point halfway between the last
			// two; that call clears both pending fields, so the new point becomes prevOff.
			if(prevOffMore != null) {
				addOnCurvePoint(pPath, new Point((prevOffMore.x + pPtTmp.x) / 2, (prevOffMore.y + pPtTmp.y) / 2));
			}
			if (firstOn == null) {
				if (firstOff == null) {
					firstOff = new Point(pPtTmp);
				} else {
					secondOff = new Point(pPtTmp);
				}
			} else if (prevOff == null) {
				prevOff = new Point(pPtTmp);
			} else {
				prevOffMore = new Point(pPtTmp);
			}
		}
		static public final Path getPath(TTFDataStream data, long offset,
				GlyphData[] glyphs) throws IOException
		{
			// The offset is removed again in finally, so sibling components sharing a glyph still
			// work and only a reference back to an ancestor is rejected.
			if (!offsetsInProgress.add(offset)) {
				throw new IOException("Compound glyph at offset " + offset + " refers to itself");
			}
			try {
				return readPath(data, offset, glyphs);
			} finally {
				offsetsInProgress.remove(offset);
			}
		}

		static private Path readPath(TTFDataStream data, long offset,
				GlyphData[] glyphs) throws IOException
		{
			// Saved and restored at the end so a parent's component loop resumes reading where it
			// was.
			long currentPos = data.getCurrentPosition();
			data.seek(offset);
			// Positive counts mean a simple glyph and -1 means compound; any other count leaves
			// the path null.
			short numberOfContours = data.readSignedShort();
			boundingBox.setLowerLeftX(data.readSignedShort());
			boundingBox.setLowerLeftY(data.readSignedShort());
			boundingBox.setUpperRightX(data.readSignedShort());
			boundingBox.setUpperRightY(data.readSignedShort());

			Path path = null;

			if (numberOfContours > 0) {
				if (numberOfContours > endPointsOfContours.length) {
					endPointsOfContours = new int[numberOfContours];
				}
				for (int i = 0; i < numberOfContours; ++i) {
					endPointsOfContours[i] = data.readUnsignedShort();
				}
				// End indices are zero-based, so a last end point of 9 gives 10 points.
				int numPoints = endPointsOfContours[numberOfContours - 1] + 1;

				// skip the instructions
				int instructionLen = data
						.readUnsignedShort();
				data.read(instructionLen);

				if (numPoints > flags.length) {
					flags = new byte[numPoints];
				}
				for (int i = 0; i < numPoints; ++i) {
					byte flag = (byte) data.read();
					flags[i] = flag;
					// The next byte gives extra copies, e.g. repeat 3 fills four slots; the cap
					// stops copies past numPoints.
					if ((flag & 0x8) != 0) // repeat
					{
						byte value = flag;
						int repeat = data.read();
						repeat &= 0xFF;
						for (int j = 0; j < repeat && i + 1 < numPoints; ++j) {
							flags[++i] = value;
						}
					}
				}

				if (numPoints > xCoordinates.length) {
					xCoordinates = new short[numPoints];
				}
				// Each coordinate is a delta added to the previous one, starting from 0; a short
				// delta byte of 5 without the magic bit contributes -5.
				short value = 0;
				xCoordinates[0] = value;
				for (int i = 0; i < numPoints; ++i) {
					if (i > 0) {
						xCoordinates[i] = xCoordinates[i - 1];
					}
					byte flag = flags[i];
					if ((flag & FLAG_SHORT_X) != 0) {
						int shortValue = data.read();
						shortValue &= 0xFF;
						if ((flags[i] & FLAG_X_MAGIC) == 0) {
							shortValue = -shortValue;
						}
						xCoordinates[i] += shortValue;
					} else if ((flag & FLAG_X_MAGIC) == 0) {
						short iValue = data
								.readSignedShort();
						xCoordinates[i] += iValue;
					}
				}

				if (numPoints > yCoordinates.length) {
					yCoordinates = new short[numPoints];
				}
				value = 0;
				yCoordinates[0] = value;
				for (int i = 0; i < numPoints; ++i) {
					if (i > 0) {
						yCoordinates[i] = yCoordinates[i - 1];
					}
					byte flag = flags[i];
					if ((flag & FLAG_SHORT_Y) != 0) {
						int shortValue = data.read();
						shortValue &= 0xFF;
						if ((flags[i] & FLAG_Y_MAGIC) == 0) {
							shortValue = -shortValue;
						}
						yCoordinates[i] += shortValue;
					} else if ((flag & FLAG_Y_MAGIC) == 0) {
						// Read unsigned, but the compound += narrows to short, so 0xFFFF adds as
						// -1, the same as a signed read.
						int iValue = data.readUnsignedShort();
						yCoordinates[i] += iValue;
					}
				}

				path = new Path();
				// Shadows the static field and is reused for every point; the helpers copy it
				// before storing.
				Point ptTmp = new Point();
				int eIdx = 0;

				// Draw the points
				for (int i = 0; i < numPoints; i++) {
					ptTmp.x = xCoordinates[i];
					ptTmp.y = yCoordinates[i];
					if ((flags[i] & FLAG_ON_CURVE) != 0) {
						addOnCurvePoint(path, ptTmp);
					} else {
						addOffCurvePoint(path, ptTmp);
					}
					// At a contour's last point, replaying the leading off-curve points and then
					// firstOn closes the loop back to the start before the state is reset.
					if(i == endPointsOfContours[eIdx]) {
						eIdx++;
						if(firstOff != null) {
							addOffCurvePoint(path, firstOff);
						}
						if(secondOff != null) {
							addOffCurvePoint(path, secondOff);
						}
						if(firstOn != null) {
							addOnCurvePoint(path, firstOn);
						}

						firstOn = null;
						firstOff = null;
						secondOff = null;
						prevOff = null;
						prevOffMore = null;
					}
				}
				// close only ends the current, last contour.
				path.close();
			}
			if (numberOfContours == -1) {
				// Row-major 3x3 in Android Matrix order: [0] scaleX, [1] skewX, [2] transX, [3]
				// skewY, [4] scaleY, [5] transY. It is reset per component.
				float[] matrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
				path = new Path();

				int flags;
				do {
					matrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
					flags = (short) data.readSignedShort();
					int glyphIndex = data.readSignedShort();

					// Arguments are words or signed bytes; without ARGS_ARE_XY_VALUES they are
					// read and ignored, leaving translation at 0.
					if (((flags & ARG_1_AND_2_ARE_WORDS) != 0)
							&& ((flags & ARGS_ARE_XY_VALUES) != 0)) {
						matrix[2] = data.readSignedShort();
						matrix[5] = data.readSignedShort();
					} else if (((flags & ARG_1_AND_2_ARE_WORDS) == 0)
							&& ((flags & ARGS_ARE_XY_VALUES) != 0)) {
						matrix[2] = (byte) data.read();
						matrix[5] = (byte) data.read();
					} else if (((flags & ARG_1_AND_2_ARE_WORDS) != 0)
							&& ((flags & ARGS_ARE_XY_VALUES) == 0)) {
						data.readSignedShort();
						data.readSignedShort();
					} else {
						data.read();
						data.read();
					}

					if ((flags & WE_HAVE_A_SCALE) != 0) {
						// F2Dot14 values divided by 16384, e.g. 0x4000 gives 1.0 and 0x2000 gives
						// 0.5.
						matrix[0] = ((float) data.readSignedShort()) / (1 << 14);
						matrix[4] = matrix[0];
					} else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
						matrix[0] = ((float) data.readSignedShort()) / (1 << 14);
						matrix[4] = ((float) data.readSignedShort()) / (1 << 14);
					} else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
						// The second value goes to matrix[3] and the third to matrix[1].
						matrix[0] = ((float) data.readSignedShort()) / (1 << 14);
						matrix[3] = ((float) data.readSignedShort()) / (1 << 14);
						matrix[1] = ((float) data.readSignedShort()) / (1 << 14);
						matrix[4] = ((float) data.readSignedShort()) / (1 << 14);
					}

					if (glyphIndex < 0 || glyphIndex >= glyphs.length
							|| glyphs[glyphIndex] == null) {
						throw new IOException("Invalid component glyph index " + glyphIndex);
					}
	                // Recursion goes through the cycle guard and restores the stream position, so
	                // this loop keeps reading its own record.
	                Path subPath = glyphs[glyphIndex].getPath(data, glyphs);


					// Components without a path add nothing.
					if(subPath != null) {
						Path newPath = new Path();
						Matrix pMatrix = new Matrix();
						pMatrix.setValues(matrix);
				        subPath.transform(pMatrix, newPath);

				        path.addPath(newPath);
					}
				} while ((flags & MORE_COMPONENTS) != 0);
				path.close();
			}
			data.seek(currentPos);
			// Reached for zero contours or counts below -1.
			if(path == null) {
				Log.w("Glyph without path", "Glyph without path");
			}
			return path;
		}
	}

}
