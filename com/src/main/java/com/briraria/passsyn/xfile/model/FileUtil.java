/*
 * Provides file and archive helpers. These copy streams, files and directory trees, and pack a
 * directory into a jar-format .toa archive with a "properties" manifest section or into a CAB
 * archive. They also unpack both, read manifest properties back, delete trees and move file
 * contents to and from byte arrays. Both unpackers check each entry's destination with isInsideDir
 * against the target directory. getAllFilePaths feeds both packers a pre-order path list whose
 * first element is the source directory itself, which they skip.
 */
package com.briraria.passsyn.xfile.model;

import com.ms.util.cab.CabCreator;
import com.ms.util.cab.CabDecoder;
import com.ms.util.cab.CabDecoderInterface;
import com.ms.util.cab.CabFileEntry;
import com.ms.util.cab.CabFolderEntry;
import com.ms.util.cab.CabProgressInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class FileUtil {

	/**
	 * 描述：将给定的文件流拷贝到一个临时文件中
	 * 
	 * @param InputStream
	 *            给定的文件流<code>InputStream</code>
	 * @return File 返回一个与给定文件相同的临时文件句柄<code>File</code>
	 */
	public static File copyTempFile(InputStream in) throws Exception {
		// 创建一个临时文件
		File file = createTempFile();
		// 文件拷贝
		OutputStream out = new FileOutputStream(file);
		// copy closes both streams when done, so the caller's input stream is closed on return and
		// the temp file is fully written.
		copy(in, out);
		return file;
	}

	/**
	 * 将.toa文件解压到特定目录下
	 * @param srcFile String 要解压的文件路径
	 * @param desDir String 解压到的目录路径
	 * @throws Exception
	 */
	public static void unpack(String srcFile, String desDir) throws Exception {
		File dir = new File(desDir);
		// mkdirs builds the whole target path, including missing parents.
		dir.mkdirs();
		JarFile jarFile = new JarFile(srcFile);
		Enumeration<JarEntry> entries = jarFile.entries();

		byte[] buf = new byte[1024];
		int len = 0;
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			// 清单存放存档属性，不解压，否则再次打包时重复
			if (entry.getName().equals(JarFile.MANIFEST_NAME))
				continue;
			// Each entry's destination is resolved against desDir and must stay inside it;
			// otherwise the jar is closed and an IOException stops the extraction, leaving any
			// files already written in place.
			if (!isInsideDir(dir, new File(desDir, entry.getName()))) {
				jarFile.close();
				throw new IOException("Entry is outside of the target dir: " + entry.getName());
			}
			if (entry.isDirectory()) {
				File file = new File(desDir, entry.getName());
				file.mkdirs();
			} else {
				String name = entry.getName();
				String path = desDir;
				// A file entry is split at its last slash: "a/b/c.xml" gives directory desDir/a/b,
				// created first, and file name c.xml. A name without a slash is written straight
				// into desDir.
				int lastSpash = name.lastIndexOf('/');
				if(lastSpash != -1)
				{
					path = desDir + "/" + name.substring(0, name.lastIndexOf('/'));
					name = name.substring(lastSpash + 1);
					File file = new File(path);
					file.mkdirs();
				} 
				
				InputStream in = jarFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(path + "/" + name);
				// Copies in 1024-byte chunks until read reports no more data.
				while((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}	
				in.close();
				out.close();
			}
		}
		jarFile.close();
	}

	/**
	 * 判断目标文件是否位于给定目录之内
	 * @param base File 目录
	 * @param target File 目标文件
	 * @return boolean 位于目录之内<code>true</code>
	 * @throws IOException
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Canonical paths resolve ".." and links before comparing, and the separator is appended
		// so a sibling such as /tmp/out2 is not taken as inside /tmp/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * 将源文件流拷贝到目的文件流 <br>
	 * 
	 * @param InputStream
	 *            源<code>InputStream</code>
	 * @param OutputStream
	 *            目的<code>OutputSteram</code>
	 */
	public static void copy(InputStream in, OutputStream out) {
		try {
			// If either stream is null nothing is copied, but the finally block still closes
			// whichever one is non-null. Read or write failures are printed, not rethrown.
			if (in == null || out == null)
				return;
			byte[] data = new byte[1024];
			int len;
			while ((len = in.read(data)) != -1)
				out.write(data, 0, len);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 将源文件拷贝到目的文件(夹) 如果源文件是一个文件，也如果目的是一个文件夹，则拷贝一份到该文件夹里<br>
	 * 如果源文件是一个文件，目的是一个不存在的文件,如果后缀名是文件的后缀名，则创建该文件，并拷贝，否则建立文件夹并拷贝 <br>
	 * 如果原文件是一个文件,目的也是一个存在的文件，则覆盖该文件，无论该文件的后缀名是什么<br>
	 * 如果原文件是一个文件夹,如果目的是一个文件，则无法拷贝。<br>
	 * 如果原文件是一个文件夹，目的也是文件夹，则镜像拷贝文件到该目的文件夹里<br>
	 * 
	 * @param src File
	 *            源文件
	 * @param des File
	 *            目的文件
	 */
	public static void copyFile(File src, File des) {
		if (src == null || des == null) {
			System.out.println("文件拷贝:输入为空或目标为空");
			return;
		}
		if (!src.exists()) {
			System.out.println("文件拷贝：源文件不存在");
			return;
		}
		if (src.isDirectory() && des.isFile()) {
			System.out.println("文件拷贝：源是目录，目标是文件，退出");
			return;
		}
		// A file source goes onto an existing file or onto a path that does not yet exist,
		// overwriting any existing content.
		if (src.isFile() && (des.isFile() || !des.exists())) {
			copyOneFile2OneFile(src, des);
			return;
		}
		// A file source into an existing directory keeps its own name there.
		if (src.isFile() && des.isDirectory()) {
			copyOneFile2OneFile(src, new File(des, src.getName()));
			return;
		}
		// Only a directory source reaches this point. Files are copied into des one by one, and
		// each subdirectory is recreated under des and filled recursively.
		File[] files = src.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile())
				copyFile(files[i], des);
			else {
				// mkdir creates a single level, which is enough because des is created one level
				// at a time as the recursion descends.
				File f = new File(des, files[i].getName());
				f.mkdir();
				copyFile(files[i], f);
			}
		}
	}

	/**
	 * 描述：将一个源文件拷贝到一个目的文件 如果目的文件存在 ，则覆盖目的文件<br>
	 * 
	 * @param src
	 *            源文件<code>File</code>
	 * @param des
	 *            目的文件<code>file</code>
	 */
	private static void copyOneFile2OneFile(File src, File des) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(des);
			copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建一个临时文件 临时文件规则是操作系统的临时文件目录中临时文件
	 * 
	 * @return File 创建的File <code>File</code>
	 * @throws Exception
	 */
	public static File createTempFile() throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// Creates a uniquely named file in the system temp directory, using "xfile" as both prefix
		// and suffix.
		return File.createTempFile("xfile", "xfile", new File(tmpDir));
	}

	/**
	 * 创建临时文件夹
	 * 
	 * @return File 创建的File <code>File</code>
	 * @throws Exception
	 */
	public static File createTempDir() throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");

		return null;
	}
	
	/**
	 * 从.toa存档文件的MAINFEST文件中获取属性值
	 * @param file JarFile TOA存档文件
	 * @param type String 属性种类，一般是properties和excluded
	 * @param key String 属性Key
	 * @return String 属性key对应的属性值
	 * @throws Exception 
	 */
	public static String getProperty(JarFile file,String type,String key) throws Exception{
		// type selects a named manifest section, such as the "properties" section that
		// createManifest writes, and key the attribute inside it.
		Attributes attrs = file.getManifest().getAttributes(type);
		String value = (String)attrs.get(new Attributes.Name(key));
		// The jar is closed here, so the caller's JarFile cannot be used after this call.
		file.close();
		return value;
	}
	
	
	/**
	 * 用于打包文件夹
	 * @param src String 将要打包的源文件夹
	 * @param out OutputStream 输出流
	 */
	public static void packCab(String src,OutputStream out) throws Exception{
		CabCreator cabCreator = new CabCreator(new CabProgressInterface() {
			public Object progress(int type, long progressA, long progressB, Object[] info) {
				return null;
			}
		});
		cabCreator.create(out);
		CabFolderEntry folder = new CabFolderEntry();
		folder.setCompression(3,20);
		cabCreator.newFolder(folder);
		
		File srcFile = new File(src);
		List<String> paths = getAllFilePaths(srcFile);
		// Entry names are paths relative to src: with src /data/form, the file
		// /data/form/sub/a.xml becomes entry sub/a.xml.
		String basePath = srcFile.getPath() + File.separator;
		// Starts at 1 to skip the source directory itself, which getAllFilePaths places first.
		for(int i = 1;i < paths.size();i ++){
			File file1 = new File(paths.get(i));
			String entryName = file1.getPath().replace(basePath, "");
			if(!file1.isDirectory()){
				CabFileEntry entry = new CabFileEntry();
				entry.setName(entryName);
				entry.setDate(new Date());
				// Only files are added, each stamped with the current time; directories exist in
				// the CAB only through their files' relative names.
				cabCreator.addStream(new FileInputStream(file1.getPath()),entry);
			}
		}
		cabCreator.complete();
	}
	
	public static void unpackCab(String srcFile,final String desDir) throws Exception{
		
		final File baseDir = new File(desDir);
		// mkdir creates only the last level, so desDir's parent must already exist.
		baseDir.mkdir();
		CabDecoder cabDecoder = new CabDecoder(new FileInputStream(srcFile),new CabDecoderInterface(){
			public boolean closeOutputStream(OutputStream os, CabFileEntry entry,
					boolean ok) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			}

			public InputStream openCabinet(String cabinetName, String diskName) {
				return null;
			}

			public OutputStream openOutputStream(CabFileEntry entry) {
				File parent = baseDir;
				String path = entry.getName();
				try {
					// Entries whose resolved path falls outside baseDir get no output stream, and
					// neither do entries whose paths cannot be resolved.
					if (!isInsideDir(baseDir, new File(baseDir, path))) {
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				// The entry name's parent part, if any, is recreated under baseDir so nested
				// entries land in matching subdirectories.
				File tempFile = new File(path);
				if(tempFile.getParent() != null){
					File file = new File(baseDir,tempFile.getParent());
					file.mkdirs();
					parent = file;
				}
				try {
					// The file is written under the created parent, or straight into baseDir for a
					// top-level entry.
					return new FileOutputStream(new File(parent,tempFile.getName()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
			}

			public boolean reservedAreaData(int dataType, byte[] reserved,
					int reservedOffset, byte[] extra, int extraOffset) {
				return false;
			}

			public Object progress(int type, long progressA, long progressB,
					Object[] info) {
				return null;
			}});
		// Runs the extraction; the callbacks above supply output streams for entries and close
		// them afterwards.
		cabDecoder.extract();
	}
	
	public static void main(String[] args)
	{
		try {
			FileOutputStream out = new FileOutputStream("c:/tt.cab");
			// Demo run: packs a fixed local directory into a CAB file.
			packCab("c:/test",out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 用于打包特定目录下的文件
	 * @param src String 要打包的源文件目录
	 * @param out OutputStream 输出流
	 * @param attrs Map<String,String> 插入.toa包的MAINFEST文件的属性
	 * @throws Exception
	 */
	public static void pack(String src, OutputStream out,
			Map<String, String> attrs) throws Exception {
		File srcFile = new File(src);
		List<String> paths = getAllFilePaths(srcFile);
		// The manifest built from attrs is written into the archive first by JarOutputStream, so
		// getProperty can read these attributes back later.
		Manifest manifest = createManifest(attrs);
		JarOutputStream jarOut = new JarOutputStream(out, manifest);
		String basePath = srcFile.getPath() + File.separator;
		byte[] buf = new byte[1024];
		int len;
		// Index 0 is the source directory itself and is skipped. Pre-order listing puts each
		// directory's entry before its contents.
		for(int i = 1;i < paths.size();i ++){
			File file1 = new File(paths.get(i));
			String entryName = file1.getPath().replace(basePath, "");
			if(!file1.isDirectory()){
				FileInputStream fin = new FileInputStream(file1.getPath());
				// File entries use the same relative naming as packCab, e.g. sub/a.xml.
				jarOut.putNextEntry(new ZipEntry(entryName));
				while((len = fin.read(buf)) > 0){
					jarOut.write(buf,0,len);
				}
				fin.close();
			}
			else
				jarOut.putNextEntry(new JarEntry(entryName + "/"));
		}
		// Closing the jar stream finishes the archive and also closes the caller's out stream.
		jarOut.close();
	}
	
	/**
	 * 获得一个文件夹下的所有文件路径
	 * @param src File 源文件(或文件夹)
	 * @return List<String> 返回给定文件路径下的全部文件路径
	 */
	public static List<String> getAllFilePaths(File src)
	{	
		List<String> paths = new ArrayList<String>();
		// The given path comes first, followed in pre-order by every path beneath it; a plain file
		// yields a one-element list.
		paths.add(src.getPath());
		if(src.isDirectory())
		{
			File[] files = src.listFiles();
			for(int i = 0; i < files.length; i ++)
			{
				paths.addAll(getAllFilePaths(files[i]));
			}
			return paths;
		}
		return paths;
	}

	/**
	 * 描述： 根据给出的属性产生mainFest文件 
	 * @param attrs <code>Map<String,String></code>
	 * @return Manifest <code>MainFest</code>
	 * @throws Exception
	 */
	public static Manifest createManifest(final Map<String, String> attrs)
			throws Exception {
		// 将给出的属性写进mainFest的properties段
		Attributes attributes = new Attributes();
		Set<String> keys = attrs.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			String value = attrs.get(key);
			attributes.put(new Attributes.Name(key), value);
		}
		Manifest manifest = new Manifest();
		Map<String, Attributes> map = new HashMap<String, Attributes>();
		// All attributes go into a section named "properties", and the main section is left empty.
		// Attributes.Name rejects keys that are not valid manifest names.
		map.put("properties", attributes);
		manifest.getEntries().putAll(map);
		return manifest;
	}
	
	/**
	 *  删除文件或文件夹
	 * @param file File 要删除的文件或文件夹
	 */
	public static void deleteFile(File file)
	{
		if(file == null)
			return;
		// Files are deleted directly; anything else is treated as a directory.
		if(file.isFile())
			file.delete();
		else
		{
			// Children are removed first because File.delete only removes empty directories; a
			// missing path has no children and its delete simply fails.
			File[] childs = file.listFiles();
			for(int i = 0; childs != null && i < childs.length; i++)
			{
				deleteFile(childs[i]);
			}
			file.delete();
		}
		return;
	}
	
	/**
	 * 从文件中获取二进字节
	 * @param f File 文件
	 * @return byte[] 取得字节<code>byte[]</code>
	 */
	public static byte[] getBytesFromFile(File f) {
		if (f == null) {
			return null;
		}
		try {
			FileInputStream stream = new FileInputStream(f);
			// Reads the file in 1000-byte chunks into a growing in-memory buffer.
			ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
			byte[] chunk = new byte[1000];
			// 将文件字节读进内存
			int count;
			while ((count = stream.read(chunk)) != -1) {
				out.write(chunk, 0, count);
			}
			stream.close();
			out.close();

			// Returns the whole content, or null if the file is null or any read fails.
			return out.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * 根据字节建立文件
	 * @param b byte[]
	 * @param outputFile String 文件路径
	 * @return File 建立的文件
	 */
	public static File getFileFromBytes(byte[] b, String outputFile) {
		BufferedOutputStream stream = null;
		File file = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			// Closing the buffered stream in the finally block flushes the bytes to disk.
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The File handle is returned even when writing failed, so its existence or size shows
		// whether the write took place.
		return file;
	}
	
}
