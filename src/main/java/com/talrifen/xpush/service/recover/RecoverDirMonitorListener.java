package com.talrifen.xpush.service.recover;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @(#) Recover 디렉토리의 변화를 감지하여 재전송 액션을 발생시킴
 * RecoverService recoverMan : 재전송시 발생하는 동작을 갖는 객체
 */
public class RecoverDirMonitorListener implements FileAlterationListener{
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());
	RecoverService recoverMan = null;
	
    public RecoverDirMonitorListener(RecoverService recov) {
		recoverMan = recov;
	}
    
    public void onFileChange(File file) {
    }

    public void onDirectoryChange(File file) {
    }

    public void onDirectoryCreate(File dir) {
    }

    public void onDirectoryDelete(File dir) {
    }

    public void onFileCreate(File file) {
    	logger.debug(this.getClass().getName() + " onFileCreate() fileName="+file.getName());
    	// recover 폴더에 파일이 만들어지면 재전송 시작
    	recoverMan.startRecover(); 

    }

    public void onFileDelete(File file) {
    	File files[] = recoverMan.getRecoverFile().getListFilesFromRecoverDirectory();
    	
    	// recover 폴더의 파일이 없으면 재전송 중지
    	if(files == null || files.length == 0) {
    		recoverMan.stopRecover();
    	}
    }

    public void onStart(FileAlterationObserver observer) {
    }

    public void onStop(FileAlterationObserver observer) {
    }    
}
