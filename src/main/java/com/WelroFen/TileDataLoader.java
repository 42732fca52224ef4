/*
 * Parses a binary tile and animation description into an AnimData. Element 0 of the int array
 * arrayId names the data resource and element 1 names the image. The stream is read strictly in
 * order: a discarded header, point pairs, sequences, frame parts with per-frame index ranges,
 * modules grouped by image, boxes, two marker tables, areas and offsets. The stream is closed in
 * every case. Any throwable, checked or not, leaves through rethrow unchanged.
 */
package com.WelroFen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class TileDataLoader {
	public static void initialize() {
	}

	public static AnimData parseTileData(int arrayId, boolean flagged) {
		try {
			int entryCount = GameScreen.getInstance().loadInts(arrayId).length;
			if(entryCount < 3) {
				;
			}
			AnimData animdata = new AnimData(flagged);
			DataInputStream datainputstream = new DataInputStream(openResource(GameScreen.getInstance().loadInts(arrayId)[0]));
			short points[];
			short sequences[];
			short frameModules[];
			short modules[];
			short offsets[];
			short moduleStarts[];
			int imageId;
			int boxes[];
			int primaryMarkers[];
			int secondaryMarkers[];
			int areas[];
			short frameRanges[];

			try {
				// The header short and UTF string are read only to move past them.
				datainputstream.readShort();
				datainputstream.readUTF();
				// A signed byte, so a count above 127 turns negative and the array allocation
				// throws.
				byte pointCount = datainputstream.readByte();
				points = new short[pointCount << 1];
				for(int i = 0; i < pointCount; i++) {
					points[i * 2] = datainputstream.readShort();
					points[i * 2 + 1] = datainputstream.readShort();
				}

				short sequenceCount = datainputstream.readShort();
				// Four shorts per sequence; the second field is read as a byte and widened.
				sequences = new short[sequenceCount * 4];
				for(int i = 0; i < sequenceCount; i++) {
					sequences[i * 4] = datainputstream.readShort();
					sequences[i * 4 + 1] = datainputstream.readByte();
					sequences[i * 4 + 2] = datainputstream.readShort();
					sequences[i * 4 + 3] = datainputstream.readShort();
				}

				short frameModuleLength = datainputstream.readShort();
				// The length counts shorts, four per part, so 40 gives 10 parts. The parts of all
				// frames together must fit in this length.
				int frameModuleCount = frameModuleLength >> 2;
				frameModules = new short[frameModuleLength];
				short frameCount = datainputstream.readShort();
				frameRanges = new short[frameCount << 1];
				short cursor = 0;
				for(int i = 0; i < frameCount; i++) {
					// Stores the first and last index of each frame's parts in frameModules. A
					// frame with two parts starting at 8 gets (8,15). A frame with no parts gets
					// last = first-1.
					frameRanges[i * 2] = cursor;
					short partCount = datainputstream.readShort();
					for(int j = 0; j < partCount; j++) {
						frameModules[cursor++] = datainputstream.readShort();
						frameModules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						frameModules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						// In the flags byte, bits 3-7 give the owning image and bit 0 excludes the
						// part from the flag sums below. For example, 22 yields owner (22&0xf8)>>3
						// = 2 and flags 22&7 = 6.
						frameModules[cursor++] = (short) datainputstream.readByte();
					}

					frameRanges[i * 2 + 1] = (short) (cursor - 1);
				}

				short totalModules = datainputstream.readShort();
				byte imageCount = datainputstream.readByte();
				modules = new short[totalModules << 2];
				moduleStarts = new short[imageCount];
				imageId = -1;
				short moduleStart = 0;
				cursor = 0;
				for(int i = 0; i < imageCount; i++) {
					// Running total, so moduleStarts[i] is the index of image i's first module.
					moduleStarts[i] = moduleStart;
					short moduleCount = datainputstream.readShort();
					for(int j = 0; j < moduleCount; j++) {
						modules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						modules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						modules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						modules[cursor++] = (short) ((datainputstream.readShort() * 1) / 1);
						if(flagged) {
							byte frameFlags = 0;
							for(int k = 0; k < frameModuleCount; k++) {
								int base = k << 2;
								short moduleIndex = frameModules[base];
								short partFlags = frameModules[base + 3];
								byte owner = (byte) ((partFlags & 0xf8) >> 3);
								if((moduleIndex - moduleStarts[owner]) == j && ((partFlags & 1) == 0) && owner == i) {
									frameFlags |= (byte) (partFlags & 7);
								}
							}

						}
					}

					moduleStart += moduleCount;
					byte imageFlags = 0;
					for(int k = 0; k < frameModuleCount; k++) {
						short flags = frameModules[(k << 2) + 3];
						if((flags & 1) != 0) {
							continue;
						}
						byte owner = (byte) ((flags & 0xf8) >> 3);
						if(owner == i) {
							imageFlags |= (byte) (flags & 7);
						}
					}

					// Reassigned on every image pass from the same array element, so it stays -1
					// only when imageCount is zero.
					imageId = GameScreen.getInstance().loadImageById(GameScreen.getInstance().loadInts(arrayId)[1]);
				}

				short boxCount = datainputstream.readShort();
				// Each box is five ints: four shorts widened, then an int.
				boxes = new int[boxCount * 5];
				for(int i = 0; i < boxCount; i++) {
					boxes[i * 5] = datainputstream.readShort();
					boxes[i * 5 + 1] = datainputstream.readShort();
					boxes[i * 5 + 2] = datainputstream.readShort();
					boxes[i * 5 + 3] = datainputstream.readShort();
					boxes[i * 5 + 4] = datainputstream.readInt();
				}

				short primaryCount = datainputstream.readShort();
				// Both marker tables store three ints per entry: two shorts and an int.
				primaryMarkers = new int[primaryCount * 3];
				for(int i = 0; i < primaryCount; i++) {
					primaryMarkers[i * 3] = datainputstream.readShort();
					primaryMarkers[i * 3 + 1] = datainputstream.readShort();
					primaryMarkers[i * 3 + 2] = datainputstream.readInt();
				}

				short secondaryCount = datainputstream.readShort();
				secondaryMarkers = new int[secondaryCount * 3];
				for(int i = 0; i < secondaryCount; i++) {
					secondaryMarkers[i * 3] = datainputstream.readShort();
					secondaryMarkers[i * 3 + 1] = datainputstream.readShort();
					secondaryMarkers[i * 3 + 2] = datainputstream.readInt();
				}

				short areaCount = datainputstream.readShort();
				areas = new int[areaCount * 5];
				for(int i = 0; i < areaCount; i++) {
					areas[i * 5] = datainputstream.readShort();
					areas[i * 5 + 1] = datainputstream.readShort();
					areas[i * 5 + 2] = datainputstream.readShort();
					areas[i * 5 + 3] = datainputstream.readShort();
					areas[i * 5 + 4] = datainputstream.readInt();
				}

				short offsetCount = datainputstream.readShort();
				offsets = new short[offsetCount << 1];
				for(int i = 0; i < offsetCount; i++) {
					offsets[i * 2] = (short) ((datainputstream.readShort() * 1) / 1);
					offsets[i * 2 + 1] = (short) ((datainputstream.readShort() * 1) / 1);
				}
			} catch(Exception exception) {
				throw exception;
			} finally {
				// The finally block closes the stream whether parsing succeeded or threw.
				if(datainputstream != null) {
					datainputstream.close();
				}
			}
			// Each table read above is handed over here. The field receiving it is set by these
			// assignments; for example, the point pairs go to sequenceRanges.
			animdata.sequenceRanges = points;
			animdata.frameData = sequences;
			animdata.frameCommandRanges = frameRanges;
			animdata.commands = frameModules;
			animdata.moduleBounds = modules;
			animdata.arcs = boxes;
			animdata.lines = primaryMarkers;
			animdata.rects = secondaryMarkers;
			animdata.roundRects = areas;
			animdata.hitBoxSizes = offsets;
			animdata.moduleStarts = moduleStarts;
			animdata.image = imageId;
			return animdata;
		} catch(Throwable thrown) {
			// rethrow never returns normally; the throw is only there so the method ends in a
			// throw.
			throw rethrow(thrown);
		}
	}

	public static InputStream openResource(int resourceId) {
		// Reads the whole resource into memory and serves it as a stream.
		byte[] buffer = GameScreen.getInstance().loadResourceBytes(resourceId);
		return new ByteArrayInputStream(buffer);
		}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged, even
		// a checked one.
		throw (T) thrown;
	}
}
