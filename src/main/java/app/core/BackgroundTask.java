/*
 * Runs one task on its own thread, chosen by taskType: 0 calls GameScreen.openRecordRead, 1 calls
 * openRecordWrite, and 2 passes the URL from qqsms.getGameCenterUrl to the MIDlet's
 * platformRequest. Callers read the public result flag, which ends true unless an exception is
 * caught.
 */
package app.core;

import app.tilemap.GameScreen;
import app.render.Renderable;

public final class BackgroundTask extends Thread implements Renderable {

	private int taskType = 0;
	public boolean result = false;
	private int attempts = 0;

	public BackgroundTask(int taskType){
		this.taskType = taskType;
	}

	// スレッドの処理
	public final void run() {

		do{
			try {

				switch (taskType) {

					case 0:

						result = GameScreen.openRecordRead();

						break;

					case 1:

						result = GameScreen.openRecordWrite();

						break;

					case 2:
						GameScreen.midlet.platformRequest(GameScreen.qqsms.getGameCenterUrl());
						break;

					default:
						break;
				}

			} catch (Exception e) {
				TraceLog.printTrace(e);
				return;
			}

			// attempts becomes 1 after the first pass, so the loop condition fails and the body
			// runs once.
			attempts++;
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				TraceLog.printTrace(e);
				return;
			}


		}while(attempts <= 0 && !result);

		// 失敗しても結果を true にする
		if(!result){
			result = !result;
		}

	}

}
