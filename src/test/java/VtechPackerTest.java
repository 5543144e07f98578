import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VtechPackerTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        VtechPacker.isAndroid = false;
        VtechPacker.outDir = "";
    }

    private Path write(String name, String content) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
        return p;
    }

    private String list() throws Exception {
        return write("list.txt", "// skipped\n\n" + dir.resolve("a.txt").toString().replace('/', '\\') + "\n"
                + dir.resolve("b.bin") + "\n3;" + dir.resolve("c.dat") + "\n"
                + dir.resolve("res/en.lproj/Localizable.strings") + "\n").toString();
    }

    @Test
    void packsListIntoMapAndPacks() throws Exception {
        String[][] files = {{"a.txt", "hello", "0"}, {"b.bin", "\u0001 binary", "0"}, {"c.dat", "xyz", "3"},
            {"res/en.lproj/Localizable.strings", "\"k\" = \"v\";", "0"}};
        for (String[] f : files) {
            write(f[0], f[1]);
        }
        Files.createDirectories(dir.resolve("out"));
        VtechPacker.main(new String[] {list(), dir + "/out/"});

        String[] names = {"a.txt", "b.bin", "c.dat", "en.lproj/Localizable.strings"};
        int[] packSize = new int[4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(dir + "/out/b.vth"))) {
            assertEquals(4, in.readInt());
            for (int n = 0; n < 4; n++) {
                StringBuilder name = new StringBuilder();
                for (int b = in.read(); b != 0; b = in.read()) {
                    name.append((char) (255 - b));
                }
                assertEquals(names[n], name.toString());
                byte[] data = Files.readAllBytes(dir.resolve(files[n][0]));
                int id = Integer.parseInt(files[n][2]);
                assertEquals(packSize[id], in.readInt());
                assertEquals(data.length, in.readInt());
                assertEquals(id, in.readInt());
                CRC32 crc = new CRC32();
                crc.update(data);
                assertEquals((int) crc.getValue(), in.readInt());
                packSize[id] += data.length;
            }
            assertEquals(-1, in.read());
        }
        assertArrayEquals(("hello\u0001 binary\"k\" = \"v\";").getBytes(), Files.readAllBytes(dir.resolve("out/f0.vth")));
        assertArrayEquals("xyz".getBytes(), Files.readAllBytes(dir.resolve("out/f3.vth")));
    }

    @Test
    void androidNamesPacksJpgInEitherArgumentOrder() throws Exception {
        for (String f : new String[] {"a.txt", "b.bin", "c.dat", "res/en.lproj/Localizable.strings"}) {
            write(f, f);
        }
        Files.createDirectories(dir.resolve("o1"));
        Files.createDirectories(dir.resolve("o2"));
        VtechPacker.main(new String[] {list(), "--android", dir + "/o1/"});
        VtechPacker.isAndroid = false;
        VtechPacker.main(new String[] {list(), dir + "/o2/", "--android"});
        for (String o : new String[] {"o1", "o2"}) {
            assertTrue(Files.exists(dir.resolve(o + "/b.vth")));
            assertTrue(Files.exists(dir.resolve(o + "/f0.vth.jpg")));
            assertTrue(Files.exists(dir.resolve(o + "/f3.vth.jpg")));
            assertFalse(Files.exists(dir.resolve(o + "/f0.vth")));
        }

        // With no folder the output goes to the working directory.
        String empty = write("empty.txt", "// none\n").toString();
        try {
            VtechPacker.main(new String[] {empty, "--android"});
            assertArrayEquals(new byte[4], Files.readAllBytes(Path.of("b.vth")));
        } finally {
            Files.deleteIfExists(Path.of("b.vth"));
        }
    }

    @Test
    void missingListedFileReportsError() throws Exception {
        String list = write("list.txt", dir.resolve("nothing.txt") + "\n").toString();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            VtechPacker.main(new String[] {list, dir + "/"});
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("Error during conversion!"));
    }
}
