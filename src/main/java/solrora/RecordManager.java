/*
 * Stores ints and name-and-points pairs in a MIDP record store. Every call opens the store by name
 * with creation allowed and closes it in a finally block, so instances share nothing but the name.
 * Records are written with DataOutputStream and read back with DataInputStream in the same field
 * order. Every exception is printed and swallowed: reads then return -1 or the scores decoded so
 * far, and a failed write stores nothing.
 */
package solrora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's storage in one record store of the phone: either the play counter, kept in the
 * store's first record, or the saved scores, one record each. The store is opened for each call
 * and closed again, so what is written outlives the MIDlet.
 */
public class RecordManager {
	/**
	 * The counter and the scores belong in stores of their own, because readScores decodes every
	 * record of its store as a name and points.
	 */
	private String storeName;

	public RecordManager(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Returns -1 when no count is stored.
	 */
	public int readGameCount() {
		RecordStore store = null;
		try {
			// Because creation is allowed, the first read of a store that does not exist makes an
			// empty one and answers -1.
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0)
				return -1;
			// Reads the first four bytes of record 1 as a big-endian int; a record shorter than
			// that throws, and the catch turns it into -1.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			close(store);
		}
	}

	public void writeGameCount(int count) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(count);
			// The first record of a store gets the id 1.
			if (store.getNumRecords() == 0)
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			else
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	public Vector readScores() {
		Vector scores = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// With no comparator, records come in no defined order; callers sort them.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int recordId = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
				// Fields are read in the order writeScore wrote them, and the record id goes along
				// so that replaceScore can overwrite that record later.
				scores.addElement(new Score(in.readUTF(), in.readInt(), recordId));
			}
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
		return scores;
	}

	public void addScore(String name, int points) {
		writeScore(name, points, 0);
	}

	public void replaceScore(String name, int points, int recordId) {
		writeScore(name, points, recordId);
	}

	/**
	 * A recordId of 0 adds a new record; record ids start at 1.
	 */
	private void writeScore(String name, int points, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF puts a two-byte length before the name, so "Can" with 30 points takes 2 + 3
			// + 4 = 9 bytes.
			out.writeUTF(name);
			out.writeInt(points);
			// An id that is not in the store makes setRecord throw, which is caught, so nothing is
			// written.
			if (recordId == 0)
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			else
				store.setRecord(recordId, bytes.toByteArray(), 0, bytes.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		// The store is null when opening failed, so there is nothing to close.
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	static class Score {
		String name;

		int points;

		int recordId;

		Score(String name, int points, int recordId) {
			this.name = name;
			this.points = points;
			this.recordId = recordId;
		}
	}
}
