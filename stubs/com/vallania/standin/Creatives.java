package com.vallania.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in creatives of the ad service (the advertisers' files behind the ad answers): plain
 * placeholders the stand-in ad server makes itself — a small PNG image it draws, a small file in
 * the MP4 box layout, an HTML banner, an MRAID page, an HTML end card, a landing page and zip
 * templates holding an index.html (a video template, a hybrid end card template).
 */
public final class Creatives {

    private Creatives() {
    }

    /** An RGB PNG of the given size: a coloured field with a darker frame. */
    public static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    boolean frame = x < 4 || y < 4 || x >= width - 4 || y >= height - 4;
                    int c = frame ? (rgb >> 1) & 0x7f7f7f : rgb;
                    raw.write((c >> 16) & 0xff);
                    raw.write((c >> 8) & 0xff);
                    raw.write(c & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, truecolour, deflate, no filter, no interlace
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small file in the MP4 box layout (ftyp, free, mdat) of about the given size. */
    public static byte[] mp4(int size) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] ftypBody = "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1);
            box(out, "ftyp", ftypBody);
            box(out, "free", "vallania stand-in video".getBytes(StandardCharsets.ISO_8859_1));
            int mdatSize = Math.max(16, size - out.size() - 8);
            byte[] mdat = new byte[mdatSize];
            for (int i = 0; i < mdat.length; i++) {
                mdat[i] = (byte) (i * 31);
            }
            box(out, "mdat", mdat);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTML banner: it tells the SDK's "sdk" bridge its image was shown (image_imp) and a tap (click). */
    public static String bannerHtml(String pid, String landingUrl, String imageUrl) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
                + "<body style=\"margin:0\"><a id=\"ad\" href=\"" + landingUrl + "\">"
                + "<img src=\"" + imageUrl + "\" width=\"320\" height=\"50\" alt=\"stand-in banner " + pid + "\""
                + " onload=\"sdk.postMessage('image_imp','{}')\"></a>"
                + "<script>document.getElementById('ad').onclick=function(){"
                + "sdk.postMessage('click',JSON.stringify({url:this.href}));return false;};</script>"
                + "</body></html>";
    }

    /**
     * An MRAID page ({MRAID_JS} marks where the SDK puts its bridge script): it waits for the bridge to be ready, then a tap opens the landing page; the
     * buttons call close and expand. The page logs each state change it hears.
     */
    public static String mraidHtml(String pid, String landingUrl, String imageUrl) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "{MRAID_JS}</head>"
                + "<body style=\"margin:0\">"
                + "<img id=\"creative\" src=\"" + imageUrl + "\" width=\"320\" height=\"50\" alt=\"stand-in mraid " + pid + "\">"
                + "<button id=\"expand\">expand</button><button id=\"close\">close</button>"
                + "<script>"
                + "function ready(){"
                + " mraid.addEventListener('stateChange',function(s){console.log('mraid state '+s);});"
                + " document.getElementById('creative').onclick=function(){mraid.open('" + landingUrl + "');};"
                + " document.getElementById('expand').onclick=function(){mraid.expand();};"
                + " document.getElementById('close').onclick=function(){mraid.close();};"
                + "}"
                + "if(typeof mraid==='undefined'){document.addEventListener('DOMContentLoaded',function(){});}"
                + "else if(mraid.getState()==='loading'){mraid.addEventListener('ready',ready);}else{ready();}"
                + "</script></body></html>";
    }

    public static String endCardHtml(String pid, String landingUrl, String imageUrl) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + "<img src=\"" + imageUrl + "\" width=\"320\" height=\"180\" alt=\"end card " + pid + "\">"
                + "<h1>Stand-in App " + pid + "</h1><a id=\"cta\" href=\"" + landingUrl + "\">Install</a>"
                + "</body></html>";
    }

    /** A companion (web) end card: on load it tells the SDK's "sdk" bridge the page loaded (onLoad). */
    public static String companionHtml(String pid, String landingUrl, String imageUrl) {
        return endCardHtml(pid, landingUrl, imageUrl).replace("<body>", "<body onload=\"sdk.postMessage('onLoad','{}')\">");
    }

    public static String landingHtml(String pid) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Landing " + pid + "</title></head>"
                + "<body><h1>Stand-in landing page for placement " + pid + "</h1></body></html>";
    }

    /** A template style zip: data.json, whose components include the CTA install popups (cta_pop, endcard_cta_pop). */
    public static byte[] styleZip() {
        return zip("data.json", "{\"componentStyles\":[{\"id\":\"container_video_view\",\"clickable\":1},"
                + "{\"id\":\"cta_pop\",\"visibility\":1,\"clickable\":1},{\"id\":\"endcard_cta_pop\"},"
                + "{\"id\":\"endcard_cta_view\",\"visibility\":1,\"clickable\":1}]}");
    }

    /** A zip template: index.html and style.css at its root. */
    public static byte[] templateZip(String pid) {
        return zip("index.html", "<!DOCTYPE html><html><head><link rel=\"stylesheet\" href=\"style.css\"></head>"
                        + "<body><div class=\"t\">Stand-in template " + pid + "</div></body></html>",
                "style.css", ".t{font:16px sans-serif;color:#333}");
    }

    /**
     * A hybrid end card template zip: its index.html tells the SDK's ZMATHybridBridge it is ready
     * (onWebReady); its CTA sends a click (onHybridClick), its companion a click on companion 1.
     */
    public static byte[] endCardTemplateZip(String pid) {
        return zip("index.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + "<h1>Stand-in end card template " + pid + "</h1><button id=\"cta\">Install</button><button id=\"companion\">More</button>"
                + "<script>function send(m){ZMATHybridBridge.postMessage('cta://'+m);}"
                + "document.getElementById('cta').onclick=function(){send('onHybridClick?type=ctaView&currentFlow={ZMAT_CURRENT_FLOW}');};"
                + "document.getElementById('companion').onclick=function(){send('onHybridClick?type=companion&companionIndex=1&currentFlow={ZMAT_CURRENT_FLOW}');};"
                + "send('onWebReady');</script></body></html>");
    }

    /** A zip of the given entries: name, then content (UTF-8), for each. */
    private static byte[] zip(String... entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (int i = 0; i < entries.length; i += 2) {
                    zip.putNextEntry(new ZipEntry(entries[i]));
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        writeInt(out, body.length + 8);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
