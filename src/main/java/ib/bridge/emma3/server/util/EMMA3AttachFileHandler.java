/*
 * Stores attachment bytes on disk, checks whether they exist, and converts between two text keys
 * that name them. An incoming key has the form seq_subpath@name, where "?" stands for "/" in the
 * subpath. saveFile and checkFile turn it into the directory client_<clientId>/<subpath> under
 * filePathMmt and the file name seq@name, and checkInsideBase must pass before the disk is
 * touched. getEMBPFileKey and getEMMA3FileKey convert between that key and a bridge-prefixed key,
 * and every failure inside them surfaces as SysException.
 */
package ib.bridge.emma3.server.util;

import ib.bridge.server.factory.AbstractUnitFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3AttachFileHandler {
	
	static final Logger logger = LoggerFactory.getLogger(EMMA3AttachFileHandler.class);
	
	/**
	 * Joined to relative paths by plain string concatenation, so it needs a trailing separator;
	 * the constructor always replaces this default.
	 */
	private String filePathMmt = "./attachfiles/mmsmt/";
	private AbstractUnitFactory unitFactory = null;
	
	public EMMA3AttachFileHandler(AbstractUnitFactory unitFactory, String filePathMmt) {
		this.unitFactory = unitFactory;
		this.filePathMmt = filePathMmt;
	}
	
	public String saveFile(String emmaFileKey, byte[] data, String clientId) throws IBException {
		String emmaFileSeq = null;
        String emmaFileSubpath = null;
        String emmaFileName = null;
        String saveFileDir = null;
        String saveFileName = null;
        String saveFileKey = null;
		
		// get EMBP bridgeid
		unitFactory.getBridgeId();
		
		try {
			// The first "_" ends the sequence and the first "@" ends the subpath. A missing
			// delimiter (-1), or "@" before "_", makes substring throw, and the catch turns that
			// into SysException.
			int delim1 = emmaFileKey.indexOf("_");	// FileSeq_FileSubpath@FileName
	        int delim2 = emmaFileKey.indexOf("@");
		        
	        logger.debug("emmaFileKey = {}", emmaFileKey);
	        
	        emmaFileSeq = emmaFileKey.substring(0, delim1);
	        emmaFileSubpath = emmaFileKey.substring(delim1+1, delim2).replaceAll("\\?", "/");
	        emmaFileName = emmaFileKey.substring(delim2+1, emmaFileKey.length());
	        
	        logger.debug("emmaFileSeq = {}", emmaFileSeq);
	        logger.debug("emmaFileSubpath = {}", emmaFileSubpath);
	        logger.debug("emmaFileName = {}", emmaFileName);
	        
	        saveFileDir = "client_" + clientId + "/" + emmaFileSubpath;
	        saveFileName = makeFileName(emmaFileSeq, emmaFileName);
	        saveFileKey = saveFileName;
	        
	        logger.debug("saveFileDir = {}", saveFileDir);
	        logger.debug("saveFileName = {}", saveFileName);
	        logger.debug("saveFileKey = {}", saveFileKey);
	        
	        // Both the directory and the final file are resolved and checked before anything is
	        // created, so a subpath or name containing ".." cannot create directories outside the
	        // base.
	        checkInsideBase(new File(filePathMmt+saveFileDir));
	        checkInsideBase(new File(filePathMmt+saveFileDir, saveFileName));
	        
			/*
			 * 파일 dir 생성
			 */
			boolean isMade = FileUtil.makeDir(filePathMmt+saveFileDir);
			
			if ( !isMade ) {
				// Thrown inside the try, so the catch wraps it in a second SysException that keeps
				// the same message.
				throw new SysException("dir can't not be create. "+saveFileDir);
			}
			
			/*
			 * 파일 저장
			 */
			FileUtil.saveFile(filePathMmt+saveFileDir, saveFileName, data);
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}
		
		return saveFileKey;
    }
	
	/**
	 * Parses the key the same way saveFile does, without creating anything; returns true only when
	 * that exact file already exists.
	 */
	public boolean checkFile(String emmaFileKey, String clientId) throws IBException {
		String emmaFileSeq = null;
        String emmaFileSubpath = null;
        String emmaFileName = null;
        String saveFileDir = null;
        String saveFileName = null;
        String saveFileFullDir = null;
		
		// get EMBP bridgeid
		unitFactory.getBridgeId();
		
		try {
			int delim1 = emmaFileKey.indexOf("_");	// FileSeq_FileSubpath@FileName
	        int delim2 = emmaFileKey.indexOf("@");
		        
			logger.debug("emmaFileKey = {}", emmaFileKey);
			
	        emmaFileSeq = emmaFileKey.substring(0, delim1);
	        emmaFileSubpath = emmaFileKey.substring(delim1+1, delim2).replaceAll("\\?", "/");
	        emmaFileName = emmaFileKey.substring(delim2+1, emmaFileKey.length());
	        
	        logger.trace("emmaFileSeq = {}", emmaFileSeq);
	        logger.trace("emmaFileSubpath = {}", emmaFileSubpath);
	        logger.trace("emmaFileName = {}", emmaFileName);
	        
	        saveFileDir = "client_" + clientId + "/" + emmaFileSubpath;
	        saveFileName = makeFileName(emmaFileSeq, emmaFileName);
	        saveFileFullDir = filePathMmt + saveFileDir;
	        
	        logger.trace("saveFileDir = {}", saveFileDir);
	        logger.trace("saveFileName = {}", saveFileName);
	        
			/*
			 * 파일 체크
			 */
			File file = new File(saveFileFullDir, saveFileName);
			checkInsideBase(file);
			
			if(file.exists()){
				return true;
			}
			
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}
		
		return false;
    }
	
	public String getEMBPFileKey(String emmaFileKey, String clientId) throws IBException {
		String emmaFileSeq = null;
        String emmaFileSubpath = null;
        String emmaFileName = null;
        String saveFileDir = null;
        String saveFileKey = null;
		
		// get EMBP bridgeid
		String bridgeId = unitFactory.getBridgeId();
		
		try {
			int delim1 = emmaFileKey.indexOf("_");	// FileSeq_FileSubpath@FileName
	        int delim2 = emmaFileKey.indexOf("@");
		        
	        logger.trace("emmaFileKey = {}", emmaFileKey);
	        
	        emmaFileSeq = emmaFileKey.substring(0, delim1);
	        emmaFileSubpath = emmaFileKey.substring(delim1+1, delim2).replaceAll("\\?", "/");
	        emmaFileName = emmaFileKey.substring(delim2+1, emmaFileKey.length());
	        
	        logger.trace("emmaFileSeq = {}", emmaFileSeq);
	        logger.trace("emmaFileSubpath = {}", emmaFileSubpath);
	        logger.trace("emmaFileName = {}", emmaFileName);
	        
	        saveFileDir = "client_" + clientId + "/" + emmaFileSubpath;
	        saveFileKey = makeEMBPFileKey(bridgeId, emmaFileSeq, saveFileDir, emmaFileName);
	        
	        logger.trace("saveFileKey = {}", saveFileKey);
	        
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}

        return saveFileKey;
    }
	
	public String getEMMA3FileKey(String embpFileKey) throws SysException {
		String fileKey = null;
		String bridgeId = null;
        String saveFileSeq = null;
        String saveFilePath = null;
		
		try {
			// The first two "_" are taken as the ends of the bridge id and sequence, so those two
			// parts must not contain "_"; underscores later on, such as the one in "client_", stay
			// in the path.
			int delim1 = embpFileKey.indexOf("_");	// bridgeId_FileSeq_FilePath@FileName
            int delim2 = embpFileKey.indexOf("_", delim1 + 1);
	        int delim3 = embpFileKey.indexOf("@");
		        
	        logger.trace("embpFileKey = {}", embpFileKey);
	        
	        bridgeId = embpFileKey.substring(0, delim1);
	        saveFileSeq = embpFileKey.substring(delim1+1, delim2).replaceAll("\\?", "/");
	        // The path part is turned back from its "?" form, so makeEMMA3FileKey can strip the
	        // "client_<id>/" prefix.
	        saveFilePath = embpFileKey.substring(delim2+1, delim3).replaceAll("\\?", "/");
	        String saveFileName = embpFileKey.substring(delim3+1, embpFileKey.length());
	        
	        logger.trace("bridgeId = {}", bridgeId);
	        logger.trace("saveFileSeq = {}", saveFileSeq);
	        logger.trace("saveFilePath = {}", saveFilePath);
	        logger.trace("saveFileName = {}", saveFileName);
	        
	        fileKey = makeEMMA3FileKey(saveFileSeq, saveFilePath, saveFileName);
	        
	        logger.debug("fileKey = {}", fileKey);
	        
		}catch(Exception e){
			throw new SysException(e.getMessage(), e);
		}

        return fileKey;
    }
	
    private String makeEMBPFileKey(String bridgeId, String fileSeq, String filesubpath, String filename) {
        StringBuilder sb = new StringBuilder();
        
        // brdgeid_fileseq_filesubpath@filename
        sb.append(bridgeId);
        sb.append("_");
        sb.append(fileSeq);
        sb.append("_");
        sb.append(filesubpath.replace('/', '?'));
        sb.append("@");
        sb.append(filename);
        
        return sb.toString();
    }
    
    private String makeEMMA3FileKey(String fileSeq, String filesubpath, String filename) {
        StringBuilder sb = new StringBuilder();
        
        // Drops everything up to and including the first "/", which removes the "client_<id>"
        // segment; with no "/", indexOf gives -1 and the whole path is kept.
        int delim = filesubpath.indexOf("/");
        String emmaFilePath = filesubpath.substring(delim+1, filesubpath.length());
        	
        // fileSeq_path@Name
        sb.append(fileSeq);
        sb.append("_");
        sb.append(emmaFilePath.replace('/', '?'));
        sb.append("@");
        sb.append(filename);
        
        return sb.toString();
    }

    /**
     * getCanonicalPath resolves "." and ".." and follows symlinks, so the comparison is made on
     * the real location. Comparing against base plus a separator stops a sibling such as
     * "/data/mmsmt2" from passing for base "/data/mmsmt". The base itself is accepted.
     */
    private void checkInsideBase(File target) throws IOException, SysException {
        String base = new File(filePathMmt).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new SysException("invalid file path. " + target.getPath());
        }
    }

    private String makeFileName(String emmaFileSeq, String emmaFileName) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(emmaFileSeq);
        sb.append("@");
        sb.append(emmaFileName);
        
        return sb.toString();
    }
}
