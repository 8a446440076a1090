/*
 * Keeps progress and high scores as six ints in record 1 of the record store "save". Each public
 * call reads the whole record, changes it and writes it back whole, opening and closing the store
 * every time. read gives all zeros when there is no record or reading fails. loadHighScores
 * returns the five scores in stored order, unsorted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The save, one record: the levels cleared, then the five high scores. */
public final class SaveData {
    private static final String STORE = "save";

    private static int[] read() {
        int[] data = new int[6];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first record added to a store gets ID 1, so record 1 is the only one read or
            // written.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = 0; n < data.length; n++) {
                    data[n] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return data;
    }

    private static void write(int[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int n = 0; n < data.length; n++) {
                out.writeInt(data[n]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first write adds the record and later writes replace it, so the store holds a
            // single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // levels cleared, 0 with no save
    public static int loadProgress() {
        return read()[0];
    }

    public static int[] loadHighScores() {
        int[] scores = new int[5];
        System.arraycopy(read(), 1, scores, 0, 5);
        return scores;
    }

    // progress only grows, so replaying an early level keeps the later ones unlocked
    public static void saveProgress(int level) {
        int[] data = read();
        if (level > data[0]) {
            data[0] = level;
            write(data);
        }
    }

    // the score takes the place of the lowest high score when it beats it
    public static void saveHighScore(int score) {
        int[] data = read();
        // Finds the smallest score in indexes 1 to 5, keeping the first on ties: for scores 500,
        // 0, 300, 0, 0 it picks index 2.
        int lowest = 1;
        for (int n = 2; n < data.length; n++) {
            if (data[n] < data[lowest]) {
                lowest = n;
            }
        }
        // A score equal to the lowest does not replace it.
        if (score > data[lowest]) {
            data[lowest] = score;
            write(data);
        }
    }
}
