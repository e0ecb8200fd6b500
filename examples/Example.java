/*
 * Runs one encrypt-decrypt round trip on the first command-line argument, or on a built-in Korean
 * and emoji string when none is given, then prints the Base64 record, whether the round trip
 * matched, and the library's version, algorithm list and hardware info.
 */
import com.evnolio.EvnoLio;

/** README's example: encrypts and decrypts a string under the master key file. */
public class Example {
    public static void main(String[] args) throws Exception {
        EvnoLio.init();
        String text = args.length > 0 ? args[0] : "안녕하세요, EvnoLio! 🔐";
        String encrypted = EvnoLio.encrypt(text);
        String decrypted = EvnoLio.decrypt(encrypted);
        System.out.println("encrypted: " + encrypted);
        System.out.println("decrypted: " + decrypted);
        System.out.println("round trip: " + decrypted.equals(text));
        System.out.println("version: " + EvnoLio.version());
        System.out.println("algorithms: " + EvnoLio.supportedAlgorithms());
        System.out.println("hardware: " + EvnoLio.hardwareInfo());
    }
}
