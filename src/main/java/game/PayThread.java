package game;

import m.Main;

import uc.payment.PayPlatform;

public final class PayThread implements Runnable {
	public Thread thread;

	public final void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void run() {
		// This blocks on the payment call off the UI thread; the result is published only through
		// RewardDispatch.payResult (1 paid, 2 failed), which callers poll.
		if (PayPlatform.launchPay(Main.instance, Main.display,
						RewardDispatch.payDescriptions[RewardDispatch.payType - 1][RewardDispatch.shopIndex],
						RewardDispatch.gameCode, RewardDispatch.channelCode,
						RewardDispatch.feeCodes[RewardDispatch.payType - 1], "01", 20)) {
			PayPlatform.updatePaidMoney(RewardDispatch.feeCodes[RewardDispatch.payType - 1],
							0);
			RewardDispatch.payResult = 1;
			this.thread = null;
			return;
		}
		RewardDispatch.payResult = 2;
		this.thread = null;
	}
}
