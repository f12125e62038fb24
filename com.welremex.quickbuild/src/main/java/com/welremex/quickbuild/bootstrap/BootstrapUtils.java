package com.welremex.quickbuild.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Utilities of the bootstrap jar. This class sits on the system class path alone, so it
 * uses only the bootstrap package, the JDK and outside libraries.
 */
public class BootstrapUtils {

	/**
	 * Key used by {@link #encrypt(String)} and {@link #decrypt(String)}, and by the keyed
	 * variants when no key is given. A project-local constant: values it protects are only
	 * obscured, not kept secret from whoever holds the installation.
	 */
	private static final String DEFAULT_KEY = "com.welremex.quickbuild.bootstrap";
	
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	
	private static final int IV_LENGTH = 16;
	
	private static final int BUFFER_SIZE = 64*1024;
	
	private static final long BENCHMARK_MILLIS = 1000;
	
	private static final int CONNECT_TIMEOUT = 30000;
	
	private static final int READ_TIMEOUT = 300000;
	
	public static Properties loadProps(File file) {
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			props.load(is);
			return props;
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	public static void saveProps(File file, Properties props) {
		saveProps(file, props, null);
	}
	
	public static void saveProps(File file, Properties props, String comment) {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			props.store(os, comment);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
	
	public static String encrypt(String plain) {
		return encrypt(plain, null);
	}
	
	/**
	 * Encrypts the plain text with AES; the result is hex, so it may go in property files,
	 * cookies and tokens as is. A blank key means the default key.
	 */
	public static String encrypt(String plain, String key) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, toSecretKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Hex.encodeHexString(result);
		} catch (Exception e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	public static String decrypt(String secret) {
		return decrypt(secret, null);
	}
	
	public static String decrypt(String secret, String key) {
		if (secret == null)
			return null;
		try {
			byte[] bytes = Hex.decodeHex(secret.trim().toCharArray());
			if (bytes.length <= IV_LENGTH)
				throw new QuickbuildException("Invalid encrypted value.");
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, toSecretKey(key), 
					new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH)));
			byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	private static SecretKeySpec toSecretKey(String key) throws Exception {
		if (StringUtils.isBlank(key))
			key = DEFAULT_KEY;
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
	
	/**
	 * One-way hash (SHA-256, hex) used for stored passwords and agent tokens.
	 */
	public static String hash(String str) {
		if (str == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Hex.encodeHexString(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	/**
	 * Downloads the url into the file. The token ("name:passwordHash"), if not null, is sent
	 * with Basic authentication.
	 */
	public static void download(String url, String token, File file) {
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (token != null) {
				String encoded = Base64.encodeBase64String(token.getBytes(StandardCharsets.UTF_8));
				conn.setRequestProperty("Authorization", "Basic " + encoded);
			}
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new QuickbuildException("Error downloading '" + url + "': " 
						+ responseCode + " " + conn.getResponseMessage());
			}
			is = conn.getInputStream();
			os = new BufferedOutputStream(new FileOutputStream(file));
			IOUtils.copy(is, os, BUFFER_SIZE);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Zips the content of the directory (paths relative to the directory) into the file.
	 */
	public static void zip(File dir, File file) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE));
			zip(dir, "", zos);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(zos);
		}
	}
	
	private static void zip(File dir, String path, ZipOutputStream zos) throws IOException {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child: children) {
			String childPath = path + child.getName();
			if (child.isDirectory()) {
				zos.putNextEntry(new ZipEntry(childPath + "/"));
				zos.closeEntry();
				zip(child, childPath + "/", zos);
			} else {
				ZipEntry entry = new ZipEntry(childPath);
				entry.setTime(child.lastModified());
				zos.putNextEntry(entry);
				InputStream is = new FileInputStream(child);
				try {
					IOUtils.copy(is, zos, BUFFER_SIZE);
				} finally {
					is.close();
				}
				zos.closeEntry();
			}
		}
	}
	
	/**
	 * Extracts the zip file into the directory. Entries that would land outside the
	 * directory are refused.
	 */
	public static void unzip(File file, File dir) {
		ZipInputStream zis = null;
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (!target.getCanonicalPath().startsWith(dirPath))
					throw new QuickbuildException("Zip entry is outside of target directory: " + entry.getName());
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(target);
				} else {
					FileUtils.forceMkdir(target.getParentFile());
					OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
					try {
						IOUtils.copy(zis, os, BUFFER_SIZE);
					} finally {
						os.close();
					}
					if (entry.getTime() != -1)
						target.setLastModified(entry.getTime());
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(zis);
		}
	}
	
	/**
	 * Whether the server of the installation directory is running: something listens on the
	 * http or https port that its conf/node.properties names.
	 */
	public static boolean isServerRunning(File installDir) {
		File file = new File(installDir, "conf/node.properties");
		if (!file.exists())
			return false;
		Properties props = loadProps(file);
		for (String propName: new String[]{Bootstrap.PORT_PROPNAME, Bootstrap.SSLPORT_PROPNAME}) {
			String port = props.getProperty(propName);
			if (StringUtils.isNotBlank(port)) {
				String host = props.getProperty(Bootstrap.BINDADDRESS_PROPNAME);
				if (StringUtils.isBlank(host) || host.trim().equals("0.0.0.0"))
					host = "localhost";
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(host.trim(), Integer.parseInt(port.trim())), 1000);
					return true;
				} catch (IOException e) {
				} finally {
					IOUtils.closeQuietly(socket);
				}
			}
		}
		return false;
	}
	
	/**
	 * Measures the speed of this machine: microseconds taken by 1000 rounds of a fixed hash 
	 * computation. Lower is faster, as GridNode.predictLoad multiplies it by the step count.
	 */
	public static long benchmark() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] data = new byte[1024];
			long rounds = 0;
			long start = System.currentTimeMillis();
			long elapsed;
			do {
				for (int i=0; i<100; i++) {
					data = Arrays.copyOf(digest.digest(data), 1024);
					rounds++;
				}
				elapsed = System.currentTimeMillis() - start;
			} while (elapsed < BENCHMARK_MILLIS);
			return elapsed * 1000000 / rounds;
		} catch (Exception e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	/**
	 * Reads the Main-Class attribute of the jar manifest.
	 */
	public static String getMainClassName(URL jarURL) {
		JarInputStream jis = null;
		try {
			jis = new JarInputStream(jarURL.openStream());
			Manifest manifest = jis.getManifest();
			if (manifest == null)
				throw new QuickbuildException("No manifest found in jar: " + jarURL);
			String mainClassName = manifest.getMainAttributes().getValue("Main-Class");
			if (mainClassName == null)
				throw new QuickbuildException("No Main-Class found in manifest of jar: " + jarURL);
			return mainClassName.trim();
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(jis);
		}
	}
	
	/**
	 * Searches the cause chain of the throwable for an exception of the class.
	 * 
	 * @return
	 * 			the matched exception if found, null otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T extractException(Throwable throwable, Class<T> exceptionClass) {
		Throwable current = throwable;
		while (current != null) {
			if (exceptionClass.isInstance(current))
				return (T) current;
			if (current.getCause() == current)
				break;
			current = current.getCause();
		}
		return null;
	}
	
	public static RuntimeException wrapAsUnchecked(Throwable throwable) {
		if (throwable instanceof InvocationTargetException && throwable.getCause() != null)
			throwable = throwable.getCause();
		if (throwable instanceof RuntimeException)
			return (RuntimeException) throwable;
		else if (throwable instanceof Error)
			throw (Error) throwable;
		else
			return new QuickbuildException(throwable.getMessage(), throwable);
	}
	
	/**
	 * Deletes the file, or the directory with its content.
	 */
	public static void deleteFile(File file) {
		try {
			if (file.exists())
				FileUtils.forceDelete(file);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	public static File createTempFile(String prefix, String suffix) {
		try {
			return File.createTempFile(prefix, suffix);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		}
	}
	
	public static byte[] readFileAsBytes(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw wrapAsUnchecked(e);
		}
	}
	
}
