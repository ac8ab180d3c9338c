/*
 * Keeps a per-peer "down" mark as a file named after the peer in the VAR directory. The file holds
 * a duration in minutes, and its last-modified time plus that duration is when the mark expires.
 * detachPeer writes the file, attachPeer deletes it, and isPeerDown reads it, deleting it once it
 * has expired. run parses the arguments, asks the subclass for the peers, and returns 1 without
 * running the command if any listed peer is still down.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class IMNetScript extends IMScript {
	/**
	 * @return  true: down / false: ready
	 */ 
	public static boolean isPeerDown(String peer) {
		File        peerErrFile;
		// Stays 0 when the file cannot be read or its text is not a number, so the default below
		// applies.
		long        err_min   = 0;
	    
		peerErrFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");
		if(!peerErrFile.exists())
			return false;
		try {
			err_min = Long.parseLong(Helper.readTextFile(peerErrFile.getAbsolutePath()).trim());
		} catch(Throwable t) {
			IMEnv.debugLog("isPeerDown() Exception caught: " + t.toString());
		}
		
		if(err_min == 0) // default
			err_min = 48 * 60;
		// Example: the file holds "30" and was modified at time T, so the peer counts as down
		// until T + 30 * 60 * 1000 = T + 1,800,000 ms.
		if(peerErrFile.lastModified() + 60 * 1000 * err_min > System.currentTimeMillis()) {
			return true;
		} else 
			peerErrFile.delete();
		return false;
	}

	public static long getPeerDownExpireTime(String peer) {
		File        peerErrFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");
		long        err_min     = 0;
		
		if(!peerErrFile.exists())
			return 0;
		try {
			String contents = Helper.readTextFile(peerErrFile.getAbsolutePath()).trim();
			IMEnv.debugLog(contents);
			err_min = Long.parseLong(contents);
		} catch(Throwable t) {
			IMEnv.debugLog("getPeerDownExpireTime() Exception caught: " + t.toString());
		}
		
		if(err_min == 0) // default
			err_min = 60 * 48;
		// Returns the expiry in epoch milliseconds even if it is already past, and returns 0 only
		// when no file exists.
		return peerErrFile.lastModified() + 60 * 1000 * err_min;
	}
	
	public static boolean attachPeer(String peer) {
		File        peerErrFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");
		// Returns false when no mark existed or the delete failed.
		return peerErrFile.delete();
	}

	/**
	 * @param err_min   Length of time to stay down (in min)
	 */ 
	public static void detachPeer(String peer, long err_min) {
		File        peerErrFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");
	    
		try {
			// Writing the file resets its modification time, so the countdown starts now; a value
			// of 0 falls back to 48 hours when the file is read.
			Helper.writeTextFile(peerErrFile.getAbsolutePath(), Long.toString(err_min));
		} catch(Throwable t) {
			IMEnv.debugLog("detachPeer() Exception caught: " + t.toString());
		}
	}
	
	
	protected abstract String getPeer(Properties command);
   
	protected String getProperty(String key, Properties command) {
		// The key "1PPE" resolves to the peer string; if the subclass returns null, the normal
		// lookup applies.
		if("1PPE".equals(key)) {
			String result = getPeer(command);
			if(result != null)
				return result;
		}
		return super.getProperty(key, command);
	}
   
	public int run(String command[], int delayTime_min, String contextChangeMsgType, String contextChangeMsgData) {
		Properties  cmd  = new Properties();
		String      peer;
	    
		if(!parseArguments(command, cmd)) {
			return -1;
		}
	    
		peer = getPeer(cmd);
		if(peer != null) {
			// The peer string is split on whitespace, so "a b" checks both peers, and the first
			// one that is down stops the command.
			StringTokenizer st = new StringTokenizer(peer);
			while(st.hasMoreTokens()) {
				if(isPeerDown(st.nextToken())) {
					return 1;
				}
			}
		}
	    
		return runCommand(cmd, delayTime_min, new IMScriptContext(contextChangeMsgType, contextChangeMsgData));
	}
}
