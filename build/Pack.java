import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: packs the files of a folder into resource.1, resource.2, ... as ResourceCache reads
 * them: a directory of (writeUTF name, writeChar offset, writeChar length) closed by "*EOF*", then
 * the entries' bytes in directory order. Offsets and lengths are 16-bit, so a pack stays under 64 KiB.
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack {

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        // listFiles gives no fixed order; sorting keeps pack numbering and contents the same on
        // every run.
        Arrays.sort(files);
        new File(args[1]).mkdirs();
        List<File> pack = new ArrayList<>();
        int packNumber = 1;
        for (File file : files) {
            pack.add(file);
            // A pack that would pass 0xFFFF bytes with this file is written without it, and the
            // file starts the next pack.
            if (size(pack) > 0xFFFF) {
                pack.remove(pack.size() - 1);
                write(pack, new File(args[1], "resource." + packNumber++));
                pack.clear();
                pack.add(file);
            }
        }
        write(pack, new File(args[1], "resource." + packNumber));
    }

    private static int size(List<File> pack) throws IOException {
        // 2 bytes of writeUTF length prefix plus the five bytes of "*EOF*", so 7.
        int size = 2 + "*EOF*".length();
        for (File file : pack) {
            // Length prefix, name bytes, then 4 for offset and length chars, then the data. For
            // example, "a.png" of 100 bytes adds 2 + 5 + 4 + 100 = 111.
            size += 2 + file.getName().getBytes("UTF-8").length + 4 + (int) file.length();
        }
        return size;
    }

    private static void write(List<File> pack, File target) throws IOException {
        // Data begins right after the directory, so the first offset is the directory's size.
        int offset = 2 + "*EOF*".length();
        for (File file : pack) {
            offset += 2 + file.getName().getBytes("UTF-8").length + 4;
        }
        // The pack is built in memory and the target is written only once it is complete.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (File file : pack) {
            out.writeUTF(file.getName());
            out.writeChar(offset);
            out.writeChar((int) file.length());
            offset += (int) file.length();
        }
        out.writeUTF("*EOF*");
        for (File file : pack) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        try (FileOutputStream stream = new FileOutputStream(target)) {
            bytes.writeTo(stream);
        }
    }
}
