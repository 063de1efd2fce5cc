package tw.com.lordelia.smartdoorlock.blecore;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomData {
    private static final String WITHOUT_01IO = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * Returns the ASCII codes of a random run of lowercase hex characters taken from a random
     * UUID's 32 digits.
     */
    public static byte[] random(int size) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String subUUID;

        if (uuid.length() < size) {
            return random(size);
        }

        int start = uuid.length() - size;
        int position = ThreadLocalRandom.current().nextInt(0, start + 1);
        int end = position + size;
        subUUID = uuid.substring(position, end);

        byte[] bytes = new byte[size];

        for (int i = 0; i < subUUID.length(); i++) {
            bytes[i] = (byte) subUUID.charAt(i);
        }

        return bytes;
    }

    /**
     * Returns the ASCII codes of random upper-case letters and digits, leaving out 0, 1, I and O,
     * which are easily mistaken for one another when a passcode is typed.
     */
    public static byte[] randomWithOut01io(int size) {
        byte[] bytes = new byte[size];

        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) WITHOUT_01IO.charAt(ThreadLocalRandom.current().nextInt(WITHOUT_01IO.length()));
        }

        return bytes;
    }
}
