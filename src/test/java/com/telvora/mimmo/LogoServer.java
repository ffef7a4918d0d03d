/*
 * Runs a JDK HttpServer on a free localhost port that answers a path such as /N.png with a black
 * PNG N pixels square, made on demand through ImageIO. url builds those addresses for the tests,
 * and png gives the same bytes so a test can compare them. Each body is written in two halves 200
 * ms apart, so a client must cope with a response that arrives in pieces.
 */
package com.telvora.mimmo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Serves on localhost, at /N.png, a PNG logo N pixels wide, its body in two parts */
public class LogoServer implements HttpHandler
{
    public final HttpServer server;

    public LogoServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(int size)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + size + ".png";
    }

    public static byte[] png(int size) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public void handle(HttpExchange exchange)
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            // For /28.png, the digits between the slash and the first dot, 28, set the size.
            byte[] png = png(Integer.parseInt(path.substring(1, path.indexOf('.'))));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The full length is declared up front, so the client gets a fixed Content-Length even
            // though the body comes in two writes.
            exchange.sendResponseHeaders(200, png.length);
            OutputStream out = exchange.getResponseBody();
            // The first half is flushed, then the rest follows after 200 ms; a 101-byte PNG, for
            // example, goes as 50 bytes and then 51.
            out.write(png, 0, png.length / 2);
            out.flush();
            Thread.sleep(200);
            out.write(png, png.length / 2, png.length - png.length / 2);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
