/*
 * Packs the files named in a list into data files f<id>.vth and writes an index file b.vth that
 * describes where each packed file lies. main takes an optional output directory and a --android
 * flag from the arguments and stores them in static fields, and onInit then reads the list from
 * args[0] or from list.txt. Each list entry may start with an "id;" prefix that picks the data
 * file it is appended to, and getVFileStream opens one stream per id the first time that id is
 * used. The index holds the file count, then for each file its byte-inverted name ending in a zero
 * byte, its offset and size in the data file, the id and a CRC32; closeVFileStreams runs after the
 * index is closed.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.CRC32;

public class VtechPacker
{
    public static final boolean DEBUG = false;
    public static final int BUFFER_SIZE = 32768;

    /**
     * Prefixed to output names with no separator added, so it must end in a separator to name a
     * directory.
     */
    public static String outDir = "";
    /**
     * When set, ".jpg" is appended to every data file name.
     */
    public static boolean isAndroid = false;

    private class VFileStream
    {
        public VFileStream(int id)
        {
            this.id = id;

            try
            {
                // For example, id 3 in Android mode creates f3.vth.jpg inside outDir.
                fOut = new FileOutputStream(outDir + "f" + id + ".vth" + (isAndroid ? ".jpg" : ""));
                out = new DataOutputStream(fOut);
            }
            catch (IOException e)
            {
                // Wrapping the error lets getVFileStream callers skip a throws clause, and
                // onInit's catch of Exception still stops the run.
                throw new RuntimeException(e);
            }
        }

        /**
         * Setting out to null marks the stream as closed, so a second call does nothing; errors on
         * close are ignored.
         */
        public void close()
        {
            if (out != null)
            {
                try
                {
                    out.close();
                    fOut.close();
                }
                catch (IOException e) {}
                out = null;
                fOut = null;
            }
        }

        private FileOutputStream fOut;
        public DataOutputStream out;
        public int id;
    }

    public Vector<VFileStream> vFileStreams = new Vector<VFileStream>();

    public static void main(String[] args)
    {
        if (args != null && args.length > 1)
        {
            // --android may be args[1] or args[2], and the other one is the output directory:
            // "list.txt out/ --android" and "list.txt --android out/" both give "out/", while
            // "list.txt --android" leaves outDir empty.
            if (args[1].equals("--android") || (args.length > 2 && args[2].equals("--android")))
            {
                isAndroid = true;
                outDir = args.length > 2 ? args[args[1].equals("--android") ? 2 : 1] : "";
            }
            else
            {
                outDir = args[1];
            }
        }

        VtechPacker packer = new VtechPacker();
        packer.onInit(args);
    }

    public void onInit(String[] args)
    {
        System.out.println("V-tech file packer.");

        try
        {
            FileOutputStream fOutMap = new FileOutputStream(outDir + "b.vth");
            DataOutputStream outMap = new DataOutputStream(fOutMap);

            String inFileName = (args != null && args.length > 0) ? args[0] : "list.txt";

            FileInputStream fInList = new FileInputStream(inFileName);
            BufferedReader inList = new BufferedReader(new InputStreamReader(fInList));

            // Read the file list

            Vector<String> fileList = new Vector<String>();

            while (inList.ready())
            {
                String line = inList.readLine();

                // Empty lines and lines beginning with // are skipped as comments.
                if (line != null && line.length() > 0 && line.indexOf("//") != 0)
                {
                    fileList.add(line);
                }
            }
            inList.close();

            int filesNumber = fileList.size();
            outMap.writeInt(filesNumber);

            for (int i = 0; i < filesNumber; ++i)
            {
                // Backslashes become slashes so that the lastIndexOf('/') below finds the
                // directory part of Windows paths.
                String fileName = fileList.elementAt(i).replace('\\', '/');

                int id = 0;

                int semiColonIndex = fileName.indexOf(';');

                if (semiColonIndex != -1)
                {
                    // For example, "2;img/a.png" gives id 2 and path img/a.png, and an entry
                    // without ';' goes to id 0. A prefix that is not a number throws and ends the
                    // run.
                    id = Integer.parseInt(fileName.substring(0, semiColonIndex));
                    fileName = fileName.substring(semiColonIndex + 1);
                }

                DataOutputStream outFiles = getVFileStream(id).out;

                FileInputStream file = new FileInputStream(fileName);

                System.out.println("Processing file: " + fileName + "   --> f" + id + ".vth");

                int lastSlashIndex = fileName.lastIndexOf('/');

                if (lastSlashIndex >= 0)
                {
                    // Localizable.strings keeps its parent folder, so
                    // "res/en.lproj/Localizable.strings" is stored as
                    // "en.lproj/Localizable.strings"; other files keep only their base name.
                    if (fileName.lastIndexOf("Localizable.strings") != -1)
                    {
                        lastSlashIndex = fileName.lastIndexOf('/', lastSlashIndex - 1);
                    }
                    fileName = fileName.substring(lastSlashIndex + 1);
                }

                // output file name, offset in pack, size, file id (.vth), CRC32 file checksum

                outMap.write(maskString(fileName));
                outMap.write(0);

                // size() counts the bytes already written to this id's stream, so files that share
                // an id are concatenated and each offset is where its file starts.
                int offset = outFiles.size();

                outMap.writeInt(offset);

                // Packing the file and updating CRC
                CRC32 crc = new CRC32();
                byte[] buffer = new byte[BUFFER_SIZE];

                while (file.available() > 0)
                {
                    int read = file.read(buffer);

                    outFiles.write(buffer, 0, read);
                    crc.update(buffer, 0, read);
                    System.out.print(".");
                }
                System.out.println();

                int size = outFiles.size() - offset;

                outMap.writeInt(size);

                outMap.writeInt(id);

                // The cast keeps the low 32 bits of the CRC, so the stored int may be negative.
                outMap.writeInt((int) crc.getValue());

                file.close();
            }

            outMap.close();
            fOutMap.close();

            closeVFileStreams();
        }
        catch (Exception e)
        {
            // Any failure skips the remaining entries, and "Done." is still printed.
            System.out.println("Error during conversion!");
            e.printStackTrace();
        }

        System.out.println("Done.");
    }

    private byte[] maskString(String input) throws Exception
    {
        byte[] masked = input.getBytes();

        for (int i = 0; i < masked.length; ++i)
        {
            // Each byte becomes 255 minus itself, so 'A' (65) becomes 190, and applying this again
            // restores the name.
            masked[i] = (byte) ((0xFF - masked[i]) & 0xFF);
        }
        return masked;
    }

    /**
     * Searches the open streams one by one and creates a new stream only when no stream has this
     * id.
     */
    private VFileStream getVFileStream(int id)
    {
        for (int i = 0; i < vFileStreams.size(); ++i)
        {
            if (vFileStreams.elementAt(i).id == id)
            {
                return vFileStreams.elementAt(i);
            }
        }

        VFileStream stream = new VFileStream(id);
        vFileStreams.add(stream);

        return stream;
    }

    private void closeVFileStreams()
    {
        for (int i = 0; i < vFileStreams.size(); ++i)
        {
            vFileStreams.elementAt(i).close();
        }
    }
}
