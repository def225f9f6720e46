import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The settings, the record holders and their times, and the open tracks, kept in the record store "Sizzling"
final class GameData {
    boolean hasSavedGame;
    boolean soundEnabled;
    boolean shuttingDown;
    int selectedSlot;
    boolean vibrationEnabled;
    String[] playerNames;
    int[][][] records;
    int currentCar;
    int currentTrack;
    boolean unlockedAll;
    int openTracks = 1;
    int unlockedTracks;

    // the extra track and car, found in the game's data files
    String levelData;
    String trackText;
    String carData;
    String carImageData;

    // record 1: sound, record 2: vibration (1 = on), record 3: the record holders, their times and the open tracks
    void save(boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore("Sizzling", true);
            // 0 is stored for on and 1 for off, so the bytes of records 1 and 2 must be read back
            // with that meaning.
            byte[] sound = {(byte) (soundEnabled ? 0 : 1)};
            byte[] vibration = {(byte) (vibrationEnabled ? 0 : 1)};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each entry is a name and three ints: minutes, seconds and hundredths. readScores
            // reads back exactly 25 entries, so records must hold 25 for record 3 to round-trip.
            for (int i = 0; i < records.length; i++) {
                out.writeUTF(playerNames[i]);
                for (int j = 0; j < 3; j++) {
                    out.writeInt(records[i][0][j]);
                }
            }
            out.writeInt(openTracks);
            byte[] scores = bytes.toByteArray();
            // In a new store the three adds get record IDs 1, 2 and 3 in this order, and the
            // setRecord calls below rely on that. Pass true only when the store has no records
            // yet.
            if (create) {
                store.addRecord(sound, 0, 1);
                store.addRecord(vibration, 0, 1);
                store.addRecord(scores, 0, scores.length);
            } else {
                // setRecord needs records 1 to 3 to exist already. If one is missing it throws,
                // the exception is printed below and the later records are not written.
                store.setRecord(1, sound, 0, 1);
                store.setRecord(2, vibration, 0, 1);
                store.setRecord(3, scores, 0, scores.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads back record 3 as save writes it
    void readScores(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The count is fixed at 25. Data that ends early throws EOFException out of this method.
        playerNames = new String[25];
        records = new int[25][1][3];
        for (int i = 0; i < records.length; i++) {
            playerNames[i] = in.readUTF();
            for (int j = 0; j < 3; j++) {
                records[i][0][j] = in.readInt();
            }
        }
        openTracks = in.readInt();
    }

    void parseLevels() {
        // Both files are read only once. A value already set here is used instead of the files.
        if (levelData == null) {
            levelData = new TextReader("/levels.txt").text;
            trackText = new TextReader("/levels.dat").text;
        }
    }

    // carData: the number of extra cars and the length of the image strip in cars.dat
    void parseCars() {
        if (carData == null) {
            carData = new TextReader("/cars.txt").text;
            DelimitedReader reader = new DelimitedReader(carData);
            // The first field, the car count, is skipped. The second says how many characters of
            // cars.dat make the image: "1#812#" keeps characters 0 to 811. If it is not a number,
            // parseInt throws.
            reader.readUntil('#');
            carImageData = new TextReader("/cars.dat").text.substring(0, Integer.parseInt(reader.readUntil('#')));
        }
    }
}
