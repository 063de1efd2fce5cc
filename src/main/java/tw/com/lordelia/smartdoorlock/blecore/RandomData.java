package tw.com.lordelia.smartdoorlock.blecore;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomData {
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
     * Returns the ASCII codes of a random run of upper-case characters taken from a random UUID
     * with 0, 1, I, O and the hyphens removed, so only 2-9 and A-F remain.
     */
    public static byte[] randomWithOut01io(int size) {
        String uuid = UUID.randomUUID().toString().toUpperCase().replaceAll("[iIoO10-]", "");
        String subUUID;

        if (uuid.length() < size) {
            return randomWithOut01io(size);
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
}
