/*
 * Describes a file, built either from a local path or from a received header. The path constructor
 * fills the name, the MIME type, the size as a decimal string, a date holder and an MD5 hex
 * digest. The header constructor parses the name, type, size, hash, disposition, chunk size and
 * zipped flag from attribute lines. Each constructor leaves the other's fields at their defaults:
 * a parsed instance has no path or dates, and a local one has a null disposition, chunk size 0 and
 * zipped false.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;
import app.logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class FileInfo
{
	private String path, name, type, size, hashKey, disposition;
	private int chunkSize;
	private FileDates dates;
	private boolean zipped;
	
	public FileInfo(String absolutePath)
	{
		// A null path or a missing file leaves every field null instead of failing, so the caller
		// gets an empty description.
		if (absolutePath != null)
		{
			File file = new File(absolutePath);
			
			if (file.exists())
			{
				this.path = absolutePath;
				this.name = file.getName();
				this.type = detectMimeType(file);
				this.size = String.valueOf(file.length());
				this.dates = createDates(file);
				// Hashing reads the whole file on the constructing thread, so construction time
				// grows with file size.
				this.hashKey = computeMd5(absolutePath);
			}
		}
	}

	public final String getPath()
	{
		return path;
	}

	/**
	 * Streams the file through MD5 in 1024-byte reads. On any exception it logs and returns the
	 * empty string, because hex is appended only after the digest completes.
	 */
	private static String computeMd5(String filePath)
	{
		StringBuffer printableHash = new StringBuffer("");
		FileInputStream is = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(filePath);
			
			byte[] buffer = new byte[1024];
			int numRead = 0;
			
			while ((numRead = is.read(buffer)) != -1)
				digest.update(buffer, 0, numRead);
			
			byte[] rawHash = digest.digest();
			
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
			// byte yields exactly two lowercase digits, e.g. 0x0a gives "10a" and then "0a".
			for (int i = 0; i < rawHash.length; i++)
				printableHash.append(
						Integer.toString((rawHash[i] & 0xff) + 0x100, 16).substring(1));
		}
		catch (NoSuchAlgorithmException e)
		{
			AppLogger.logException(e);
		}
		catch (FileNotFoundException e)
		{
			AppLogger.logException(e);
		}
		catch (IOException e)
		{
			AppLogger.logException(e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					AppLogger.logException(e);
				}
			}
		}
		
		return printableHash.toString();
	}

	public FileInfo(ByteArray header)
	{
		parseHeaders(header);
	}

	/*
	 * Reads the file-selector (name, type, size, md5 hash), file-disposition,
	 * chunk-size and zipped attributes from the header.
	 */
	private void parseHeaders(ByteArray header)
	{
		ByteArray fileSelector = new ByteArray();
		ByteArray tempDisposition = new ByteArray();

		header.getStrValueUptoSlashR("a=file-selector:", fileSelector, 150);

		String fileString = fileSelector.toString();
		// The offsets skip each label plus its delimiters. For a selector such as name:"a.txt"
		// type:text/plain size:12 hash:md5:..., +6 skips name:" and -2 drops the closing quote and
		// the space, giving a.txt. Type and size use +5 and -1, giving text/plain and 12. If a
		// label is absent, indexOf returns -1 and substring can throw.
		name = fileString.substring(fileString.indexOf("name:") + 6, fileString
				.indexOf("type:") - 2);
		type = fileString.substring(fileString.indexOf("type:") + 5, fileString
				.indexOf("size:") - 1);
		size = fileString.substring(fileString.indexOf("size:") + 5, fileString
				.indexOf("hash:") - 1);
		fileSelector.getStrValueUptoSlashR("hash:md5:", tempDisposition, 150);
		hashKey = tempDisposition.toString();

		// The scratch buffer is reused for each attribute, so it is emptied before every read.
		tempDisposition.reset();

		header.getStrValueUptoSlashR("a=file-disposition:", tempDisposition,
				150);
		disposition = tempDisposition.toString();

		tempDisposition.reset();
		header.getStrValueUptoSlashR("a=chunk-size:", tempDisposition, 150);
		// Non-digits are stripped before parsing, so " 1024\r" becomes 1024. If no digit remains,
		// parseInt throws NumberFormatException out of the constructor.
		String tempSize = tempDisposition.toString().replaceAll("\\D", "");
		chunkSize = Integer.parseInt(tempSize);

		tempDisposition.reset();
		header.getStrValueUptoSlashR("a=zipped:", tempDisposition, 150);
		String zipped = tempDisposition.toString();
		// Only the exact text true sets the flag; any other value, including empty, means not
		// zipped.
		this.zipped = zipped.equals("true");
		
	}

	public final String getName()
	{
		return name;
	}

	public final String getType()
	{
		return type;
	}

	public final String getSize()
	{
		return size;
	}

	public final String getHashKey()
	{
		return hashKey;
	}

	private String getDisposition()
	{
		return disposition;
	}

	public final FileDates getDates()
	{
		return dates;
	}

	private int getChunkSize()
	{
		return chunkSize;
	}
	
	public final boolean isZipped()
	{
		return zipped;
	}

	/**
	 * Adds the date lines only when dates is set, which only the path constructor does.
	 */
	@Override
	public final String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("File Name : " + getName() + "\n");

		builder.append("File Type : " + getType() + "\n");

		builder.append("File Size : " + getSize() + "\n");

		builder.append("File hashKey : " + getHashKey() + "\n");
		builder.append("File Disposition : " + getDisposition() + "\n");
		builder.append("File Chunk Size : " + getChunkSize() + "\n");
		builder.append("File is zipped : " + isZipped() + "\n");

		if (getDates() != null)
		{
			builder.append("File date Creation : " + getDates().created + "\n");
			builder.append("File date Modified : " + getDates().modified + "\n");
			builder.append("File date last Read : " + getDates().lastRead + "\n");
		}

		return builder.toString();
	}
	
	/**
	 * The extension comes from the file's URI and is looked up in MimeTypeMap. A thrown exception,
	 * a null result and an empty result all fall back to application/octet-stream.
	 */
	private static String detectMimeType(File file)
	{
		String mimeType = "application/octet-stream";

		try
		{
			String fileURL = file.toURI().toURL().toString();
			AppLogger.info("fileURL: " + fileURL);
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileURL);
			AppLogger.info("fileExtension: " + fileExtension);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		}
		catch ( Exception e )
		{
			AppLogger.logException(e);
		}

		AppLogger.info("mimeType: " + mimeType);

		if ((mimeType == null) || (mimeType.length() == 0))
		{
			mimeType = "application/octet-stream";
		}

		AppLogger.info("mimeType: " + mimeType);

		return mimeType;
	}
	
	private FileDates createDates(File file)
	{
		FileDates dates = new FileDates();
		dates.created = null;
		dates.lastRead = null;
		// File exposes only the modification time; it is 0 for an unreadable file, which gives the
		// epoch date.
		dates.modified = new Date(file.lastModified());
		
		return dates;
	}
	
	/**
	 * A non-static inner class, so instances exist only through a FileInfo; created and lastRead
	 * stay null as built here.
	 */
	public final class FileDates
	{
		public Date created, modified, lastRead;
	}
}
