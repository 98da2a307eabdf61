package com.talrifen.xpush.service.notification.connector;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Debug monitor that prints the pool's core, maximum, current and active thread counts to stderr
 * once a second.
 */
class Endfirst extends Thread{
	ThreadPoolExecutor executor = null;
	public Endfirst(ThreadPoolExecutor threadPoolExecutor){
		this.executor = threadPoolExecutor;
	}
	public void run(){
		while(true){
			System.err.println("--------------------------------------------------------------");
			
			//최초 생성하는 corePoolSize의 수를 확인
			System.err.println("executor.getCorePoolSize()   :" + executor.getCorePoolSize());
			//동시 작업 스레드의 최대 수를 확인
			//CorePoolSize 이상일때 TaskQueue가 다 채워지면 MaximumPoolSize까지 증가됨, 
			System.err.println("executor.getMaximumPoolSize():" +executor.getMaximumPoolSize());
			//현재 pool에 있는 thread의 수 확인
			System.err.println("executor.getPoolSize()       :" + executor.getPoolSize());
			//현재 task처리하고 있는 thread의 수 확인 
			System.err.println("executor.getActiveCount()    :" + executor.getActiveCount());

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only printed and the loop goes on, so this thread never ends by
				// itself.
				e.printStackTrace();
			}

		}
	}	
}
