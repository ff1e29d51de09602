package app.config;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs chosen files into an uncompressed zip backup that always includes a generated info.dat,
 * and unpacks such archives below a target directory.
 */
public class BackupZip {

	/**
	 * Modes for unzipBackup; any other value extracts every entry.
	 */
	public static int infoOnlyMode = 1;
	public static int skipDirsMode = 2;
	
	/**
	 * Adds a file, or every file below a directory, under zipPath. Directories get no entry of
	 * their own, so empty directories are not stored. Null or missing files are skipped. A read or
	 * write error is thrown on as an unchecked exception.
	 */
	public static synchronized void addToZip(ZipOutputStream zipOut, File file, String zipPath) {
		try {
		if(file == null || !file.exists()) 
			return;
		// Zip entry names use "/". A null or empty zipPath puts the entry at the root, e.g.
		// zipPath "maps" with file "a.png" gives "maps/a.png".
		String path = zipPath != null && !zipPath.isEmpty() ? zipPath + "/" + file.getName() : file.getName();
		if(!file.isDirectory()) {
			byte[] buffer = new byte[1024];
			FileInputStream is = new FileInputStream(file);
			try {
			ZipEntry fileEntry = new ZipEntry(path);
			zipOut.putNextEntry(fileEntry);
			for (int c = is.read(buffer); c > 0;c = is.read(buffer))
				zipOut.write(buffer, 0, c);
			zipOut.closeEntry();
			} finally {
			is.close();
			}
		}
		else  {
			for(File f : file.listFiles())  {
				BackupZip.addToZip(zipOut, f, path);
			}
		}
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	} 
	
	/**
	 * Returns false on any exception. Otherwise returns true after the last entry, or, in
	 * infoOnlyMode, right after info.dat is handled. Entries that resolve outside targetDirPath
	 * are skipped.
	 */
	public static boolean unzipBackup(Context ctx, Uri zipPath, String targetDirPath, int mode) {
		byte[] buffer = new byte[16384];
		String last = "";
		ZipInputStream zis = null;
        try {
            File targetDir = new File(targetDirPath);
            if (!targetDir.exists()) targetDir.mkdirs();
            InputStream is = ctx.getContentResolver().openInputStream(zipPath);
            zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                // directory entries are only created in skipDirsMode; in the other modes every entry is handled as a file
                if (mode == skipDirsMode && ze.isDirectory()) {
                    if (isInsideDir(targetDirPath, ze.getName())) {
                        File newFile = new File(targetDirPath + File.separator + ze.getName());
                        newFile.mkdir();
                    }
                    ze = zis.getNextEntry(); // next one, please
                    continue; // skip directories
                }
                
                // mode check for both: if not mode 1 process file, if mode 1 process (only) the info file.
                last = ze.getName();
                // isInsideDir rejects names such as "../x" that would land outside the target
                // directory.
                if ((mode != infoOnlyMode || last.equals("info.dat")) && isInsideDir(targetDirPath, last)) {
	                File original = new File(targetDirPath + File.separator + last);
	                    // Create all non-existing directories if needed for the file:
	                String canonicalPath = original.getCanonicalPath();
	                last = canonicalPath.substring(canonicalPath.lastIndexOf("/") + 1);
	                String folderPath = canonicalPath.substring(0, canonicalPath.lastIndexOf("/"));
	                File newParent = new File(folderPath);
	                  newParent.mkdirs();
	                  
	                  // Copy file:
	                  File newFile = new File(folderPath, last);
	                  newFile.createNewFile();
	                  FileOutputStream fos = new FileOutputStream(newFile);
	                  try {
		            // On a ZipInputStream, read returns only the current entry's bytes and stops
		            // at its end.
		            for (int c = zis.read(buffer); c > 0; c = zis.read(buffer))
	                    fos.write(buffer, 0, c);
	                  } finally {
	                  fos.close();
	                  }
                }
                ze = zis.getNextEntry();
                // modes check: if mode 1 and the file is the info file, read it in and return.
                if (mode == infoOnlyMode && last.equals("info.dat")) {
                  // read info.dat and return
                  try {
                    BufferedReader br = new BufferedReader(new FileReader(new File(targetDirPath + File.separator + last)));
                    while (br.readLine() != null)
                      ;
                    br.close();
                  } catch (IOException ex) {
                  }
                  return true;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (zis != null) zis.close();
            } catch (IOException e) {
            }
        }
	}

	/**
	 * True only if the canonical dirPath/entryName lies below the canonical dirPath. The trailing
	 * separator stops a sibling such as "/data/backup2" from matching "/data/backup". An entry
	 * that resolves to the directory itself fails, because it lacks that separator.
	 */
	private static boolean isInsideDir(String dirPath, String entryName) throws IOException {
		String base = new File(dirPath + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		String path = new File(dirPath + File.separator + entryName).getCanonicalPath();
		return path.startsWith(base);
	}

	/**
	 * Writes info.dat into mmapDir, zips each listed element and then info.dat into
	 * mmapDir/backupFilename, and deletes info.dat. An error is logged, and info.dat and the
	 * unfinished zip are deleted, so no backup file is left.
	 */
	public static synchronized void createBackup(String mmapDir, String backupFilename, String[] elements) {
	  Date nu = new Date();
	  // the following segment is info.dat stuff
	  StringBuilder dates = new StringBuilder();
	  for (int i = 0; i < 1; i++)  
		  dates.append(String.format("%tY%tm%td-%tH%tM", nu, nu, nu, nu, nu)).append("\n");
	  
	  String infoDat = mmapDir + File.separator + "info.dat";
	  byte[] datesBuf = dates.toString().getBytes();
	  FileOutputStream dest = null;
	  try {
	  	FileOutputStream fo = new FileOutputStream(infoDat);
	  	fo.write(datesBuf);
	  	fo.flush();
	  	fo.close();
	  
	    // setup the zip file
	    dest = new FileOutputStream(mmapDir + File.separator + backupFilename);
	    ZipOutputStream out = new ZipOutputStream(dest);
	    // Entries are deflated at level 0, so the archive is about the size of its inputs.
	    out.setLevel(Deflater.NO_COMPRESSION);
	    for (String entry: elements) {
	      File toAdd = new File(mmapDir + File.separator + entry);
	      BackupZip.addToZip(out, toAdd, "");
	    }
	    // add the must-include info file
	    File toAdd = new File(mmapDir + File.separator + "info.dat");
	    BackupZip.addToZip(out, toAdd, "");
	    // done. delete the temporary info.dat
	    toAdd.delete();
	    out.flush();
	    // Closing the ZipOutputStream writes the central directory, without which the archive
	    // cannot be read.
	    out.close();
	    dest.flush();
	    dest.close();
	  } catch (Exception e) {
	    Log.e("", "" + e.getMessage());
	    try {
	      if (dest != null) dest.close();
	    } catch (IOException ex) {
	    }
	    new File(infoDat).delete();
	    new File(mmapDir + File.separator + backupFilename).delete();
	  }
	}
}
