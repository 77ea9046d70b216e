/*
 * Static helpers for bitmap decoding, whole-stream reading, file and classpath-resource I/O, plain
 * HTTP GET and POST, and background reporting. The three report senders each run on a new thread,
 * build their payload in memory and send it with httpPost or httpGet; they catch every Throwable
 * and only print it, so callers never see a failure. The crash reports share a header of a fixed
 * tag, project, client version, channel and device ID with MAC address, followed by a
 * length-prefixed gzip body. The user action report keeps a small cache file so each action byte
 * is reported once.
 */
package com.tordetix.scryer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class Utils {
	public static Bitmap loadBitmap(byte[] imageData, int imageOffset, int imageLength) {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Asks for 32-bit ARGB pixels; BitmapFactory returns null if the bytes in the given range
		// can't be decoded.
		return BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength, decodeOptions);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		byte[] buf = new byte[1024];
		// Reads 1 KB chunks until end of stream, skipping reads that return no bytes; the result
		// is the full remaining content.
		for (;;) {
			int rd = in.read(buf);
			if (rd == -1) {
				break;
			} else if (rd > 0) {
				out.write(buf, 0, rd);
			}
		}
		return out.toByteArray();
	}
	
	@SuppressWarnings("resource")
	public static byte[] loadResourceData(String path) throws IOException {
		InputStream is = null;
	    try {
	    	// A leading slash makes the lookup start at the classpath root, not this class's
	    	// package; e.g. "img/a.png" becomes "/img/a.png".
	    	if (!path.startsWith("/")) {
	    		path = "/" + path;
	    	}
	    	is = Utils.class.getResourceAsStream(path);
	        if (is == null) {
	        	// A missing resource becomes an IOException, and errors while closing are ignored.
	        	throw new IOException("file not found");
	        }
	        return readAll(is);
	    } finally {
	        if (is != null) {
	        	try {
					is.close();
				} catch (IOException e) {}
	        }
	    }
	}
	
	public static byte[] loadFileData(File f) throws IOException {
		FileInputStream fis = null;
	    try {
	    	fis = new FileInputStream(f);
	        return readAll(fis);
	    } finally {
	        if (fis != null) {
	            fis.close();
	        }
	    }
	}

	public static void saveFileData(File f, byte[] data) throws IOException {
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(f);
	        // Creates or overwrites the file with exactly these bytes.
	        fos.write(data);
	    } finally {
	        if (fos != null) {
	            fos.close();
	        }
	    }
	}
	
	public static int getTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		// Raw offset in seconds, without daylight saving; e.g. UTC+8 gives 28800.
		return tz.getRawOffset() / 1000;
	}
	
	public static byte[] httpGet(String url) throws IOException {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			int ret = conn.getResponseCode();
			// Any status other than 200 throws; e.g. 404 gives "Http Error 404", and cleanup
			// errors in finally are swallowed.
			if (ret != HttpURLConnection.HTTP_OK) {
				throw new IOException("Http Error " + ret);
			}
			is = conn.getInputStream();
			return readAll(is);
		} finally {
			try {
				if (is != null) is.close();
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {}
		}
	}
	
	public static byte[] httpPost(String url, byte[] data) throws IOException {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream(); 
			// The body is written and closed before getResponseCode, which waits for the server's
			// reply.
			os.write(data);
			os.close();
			int ret = conn.getResponseCode();
			if (ret != HttpURLConnection.HTTP_OK) {
				throw new IOException("Http Error " + ret);
			}
			is = conn.getInputStream();
			return readAll(is);
		} finally {
			try {
				if (is != null) is.close();
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {}
		}
	}
	
	public static void sendCrashReport() {
		(new Thread() {
			public void run() {
				try {
					File dumpIndexFile = new File(ScryerConfig.cachePath, "crashdump.dat");
					// The index file holds an int version, a UTF dump file name, then raw bytes to
					// its end.
					if (dumpIndexFile.exists()) {
						byte[] dumpIndexData = loadFileData(dumpIndexFile);
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dumpIndexData));
						int vmDataVersion = dis.readInt();
						String dumpF = dis.readUTF();
						byte[] vmData = new byte[dis.available()];
						dis.readFully(vmData);
						// Both the index and the dump are deleted once read, so each dump is sent
						// at most once.
						dumpIndexFile.delete();
						File dumpFile = new File(ScryerConfig.cachePath, dumpF);
						byte[] dumpData = loadFileData(dumpFile);
						dumpFile.delete();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(out);
						dos.writeBytes("pipdump03");
						dos.writeUTF(ScryerConfig.projectName);
						dos.writeUTF(Platform.getClientVersion());
						dos.writeUTF(ScryerConfig.channelCode);
						dos.writeUTF(Platform.getDeviceID() + "/" + Platform.getMacAddress());
						// Drops the extension, e.g. "abc.dmp" becomes "abc"; a name with no dot
						// throws, and the catch below only prints it.
						dumpF = dumpF.substring(0, dumpF.lastIndexOf('.'));
						dos.writeUTF(dumpF);
						ByteArrayOutputStream bosgz = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(bosgz);
						gzos.write(dumpData);
						gzos.flush();
						gzos.close();
						dumpData = bosgz.toByteArray();
						dos.writeInt(dumpData.length);
						dos.write(dumpData);
						// The length covers the version int too, e.g. 100 bytes of data write 104,
						// then the version, then the data.
						dos.writeInt(vmData.length + 4);
						dos.writeInt(vmDataVersion);
						dos.write(vmData);
						dos.flush();
						httpPost(ScryerConfig.crashReportURL + "dumpupload", out.toByteArray());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public static void sendJavaCrashReport(final Throwable ex) {
		(new Thread() {
			public void run() {
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					pw.flush();
					// The stack trace with the phone model on the last line, encoded as UTF-8
					// before gzip.
					byte[] dumpData = (sw.toString() + "\n" + Platform.getPhoneModel()).getBytes("UTF-8");

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(out);
					dos.writeBytes("pipdump03");
					dos.writeUTF(ScryerConfig.projectName);
					dos.writeUTF(Platform.getClientVersion());
					dos.writeUTF(ScryerConfig.channelCode);
					dos.writeUTF(Platform.getDeviceID() + "/" + Platform.getMacAddress());
					// A random UUID gives each Java report a unique name; unlike native dumps,
					// there is no version or data section.
					dos.writeUTF("javadump" + UUID.randomUUID().toString());
					ByteArrayOutputStream bosgz = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(bosgz);
					gzos.write(dumpData);
					gzos.flush();
					gzos.close();
					dumpData = bosgz.toByteArray();
					dos.writeInt(dumpData.length);
					dos.write(dumpData);
					dos.flush();
					httpPost(ScryerConfig.crashReportURL + "dumpupload_java", out.toByteArray());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public static void sendUserActionReport(final int action) {
		(new Thread() {
			public void run() {
				try {
					File recordFile = new File(ScryerConfig.cachePath, "user_action_report.dat");
					byte[] data = recordFile.exists() ? loadFileData(recordFile) : new byte[0];
					for (int i = 0; i < data.length; i++) {
						// Matches on the low 8 bits only, e.g. action 257 counts as already
						// reported if 1 is stored.
						if ((action & 0xff) == (data[i] & 0xff)) {
							return;
						}
					}
					String phoneModel = URLEncoder.encode(Platform.getPhoneModel(), "UTF-8");
					String serial = ScryerJNI.getSystemProperty("ClientSerial", "");
					String url = ScryerConfig.userTrackURL + "?game=" + ScryerConfig.projectID
						+ "&action=" + action + "&cid=" + serial + "&version=" + Platform.getClientVersion()
						+ "&model=Android&pmodel=" + phoneModel + "&channel=" + ScryerConfig.channelCode;
					try {
						httpGet(url);
					} catch (IOException e) {
						e.printStackTrace();
					}
					byte[] data2 = new byte[data.length + 1];
					// Prepends the new action byte to the saved list.
					data2[0] = (byte)action;
					System.arraycopy(data, 0, data2, 1, data.length);
					saveFileData(recordFile, data2);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
