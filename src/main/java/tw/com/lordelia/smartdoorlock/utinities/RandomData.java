package tw.com.lordelia.smartdoorlock.utinities;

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
}
