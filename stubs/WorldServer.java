// Stand-in for the game's server, which is not rebuilt here: a plain HTTP server on this machine's
// loopback address that answers the game's requests from the listings in a world folder.
// Usage: WorldServer WORLD_FOLDER PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public final class WorldServer {

    private final File world;

    private WorldServer(File world) {
        this.world = world;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    /** Serves world on the loopback address at port (0 picks a free one); gives the server. */
    public static HttpServer start(File world, int port) throws IOException {
        final WorldServer handler = new WorldServer(world);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handler.serve(exchange));
        server.start();
        System.out.println("world server on port " + server.getAddress().getPort() + " serving " + world);
        return server;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(new DataInputStream(exchange.getRequestBody()));
        } catch (IOException e) {
            System.out.println("refused: " + e.getMessage());
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        }
        exchange.close();
    }

    /** The reply to one request: its type byte, then the data. */
    private byte[] answer(DataInputStream in) throws IOException {
        byte type = in.readByte();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        switch (type) {
        case 76:
            writeListing(new File(world, "hero.txt"), out);
            break;
        case 97:
            String name = in.readUTF();
            System.out.println("map " + name);
            writeListing(new File(world, name + ".txt"), out);
            break;
        case 65:
            System.out.println("event 0x" + Integer.toHexString(in.readInt()));
            break;
        default:
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a listing's typed lines: b bytes, s shorts, i ints, u one UTF string (the rest of the
     * line), p ID W H RRGGBB an image-list entry (short id, short length, a W x H PNG of that
     * colour). '#' starts a comment; numbers are decimal or 0x hex.
     */
    static void writeListing(File file, DataOutputStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String kind = line.substring(0, 1);
                String rest = line.substring(1).trim();
                if (kind.equals("u")) {
                    out.writeUTF(rest);
                    continue;
                }
                String[] values = rest.split("\\s+");
                if (kind.equals("p")) {
                    byte[] png = png(number(values[1]), number(values[2]), Integer.parseInt(values[3], 16));
                    out.writeShort(number(values[0]));
                    out.writeShort(png.length);
                    out.write(png);
                    continue;
                }
                for (int i = 0; i < values.length; i++) {
                    int value = number(values[i]);
                    if (kind.equals("b")) {
                        out.writeByte(value);
                    } else if (kind.equals("s")) {
                        out.writeShort(value);
                    } else if (kind.equals("i")) {
                        out.writeInt(value);
                    } else {
                        throw new IOException(file + ": unknown line kind " + kind);
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    private static int number(String text) {
        return Long.decode(text).intValue();
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
