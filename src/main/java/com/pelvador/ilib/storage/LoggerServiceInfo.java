/*
 * Holds the reminder and report state as plain long fields plus two arrays: four go-to-bed alarm
 * values and 37 tip-shown flags. LoggerServiceInfoTable fills one of these from its single
 * database row and writes it back field by field. Setters and getters pass the arrays by
 * reference, so the array a caller gets or sets is the same one this object holds. reset() zeroes
 * everything in place. clearCheckState() resets only the four move-check fields, and it sets the
 * step count to -1 rather than 0.
 */
package com.pelvador.ilib.storage;

import app.log.Logger;

/**
 * 保存 i-Logger Service 的狀態
 */
public class LoggerServiceInfo {
	/**
	 * Log tag used only by reset().
	 */
	private static final String TAG = "s";
	
	// 運動時間提醒
	private long remindSportTimeA;
	private long remindSportTimeB;
	// 每周報告
	private long oneWeekReportTime;
	// 無法同步到i-LoggerBand
	private long unableSyncDevTime;
	// 自動提醒量測睡眠時間
	private long remindGoToBedTimeAuto;
	/**
	 * Always read and written as exactly four slots, which map to columns
	 * RemindGoToBedTimeAlarm1..4. saveInfo indexes 0..3 and reset loops to 4, so an array set here
	 * needs at least four elements.
	 */
	private long[] goToBedAlarmTimes = new long[4];
	private long showTipMessageTime;
	/**
	 * Stored as bits 0..36 of a single long column, which fits within 64 bits. saveInfo and reset
	 * both loop to 37, so a replacement array must have at least 37 elements.
	 */
	private boolean[] showTipMessageIndex = new boolean[37];
	private long archiveSportsCaloriesTime;
	private long archiveSportsStepsTime;
	private long noSleepDataTime;
	private long sleepQtyFairTotalTime;
	private long lastSyncTime;
	private long reminderSyncTime;
	private long palOneWeekReportTime;
	// 起立提醒相關
	private long remindMoveReportTime;
	private long bgnCheckTime;
	private long lastCheckTime;
	/**
	 * clearCheckState sets this to -1, which is also the column default, not 0.
	 */
	private long lastCheckTotalStep;
	private long archiveUvAlertTime;
	private long remindWeightRecordTime;
	private long remindTrainingTime;
	private long healthSportReportTime;
	private long healthSleepTotalTime;
	
	
	public void setRemindSportTimeA(long t) { remindSportTimeA = t; }
	public void setRemindSportTimeB(long t) { remindSportTimeB = t; }
	public void setOneWeekReportTime(long t) { oneWeekReportTime = t; }
	public void setUnableSyncDevTime(long t) { unableSyncDevTime = t; }
	public void setRemindGoToBedTimeAuto(long t) { remindGoToBedTimeAuto = t; }
	/**
	 * Keeps the caller's array itself, so a later reset() zeroes the caller's copy as well.
	 */
	void setGoToBedAlarmTimes(long[] t) {
		goToBedAlarmTimes = t;
	}
	public void setShowTipMessageTime(long t) { showTipMessageTime = t; }
	/**
	 * Keeps the caller's array by reference, like setGoToBedAlarmTimes.
	 */
	public void setShowTipMessageIndex(boolean[] index) { showTipMessageIndex = index; }
	public void setNoSleepDataTime(long t) { noSleepDataTime = t; }
	public void setSleepQtyFairTotalTime(long t) { sleepQtyFairTotalTime = t; }
	public void setArchiveSportsCaloriesTime(long t) { archiveSportsCaloriesTime = t; }
	public void setArchiveSportsStepsTime(long t) { archiveSportsStepsTime = t; }
	public void setReminderSyncTime(long t) { reminderSyncTime = t; }
	public void setPalOneWeekReportTime(long t) { palOneWeekReportTime = t; }
	public void setRemindTrainingTime(long t) { remindTrainingTime = t; }
	public void setRemindMoveReportTime(long t) { remindMoveReportTime = t; }
	public void setBgnCheckTime(long t) { bgnCheckTime = t; }
	public void setLastCheckTime(long t) { lastCheckTime = t; }
	public void setLastCheckTotalStep(long t) { lastCheckTotalStep = t; }
	public void setLastSyncTime(long t) { lastSyncTime = t; }
	public void setArchiveUvAlertTime(long t) { this.archiveUvAlertTime = t; }
	public void setRemindWeightRecordTime(long t) { this.remindWeightRecordTime = t; }
	public void setHealthSportReportTime(long t) { this.healthSportReportTime = t; }
	public void setHealthSleepTotalTime(long t) { this.healthSleepTotalTime = t; }
	
	public long getRemindSportTimeA() { return remindSportTimeA; }
	public long getRemindSportTimeB() { return remindSportTimeB; }
	public long getOneWeekReportTime() { return oneWeekReportTime; }
	public long getUnableSyncDevTime() { return unableSyncDevTime; }
	public long getRemindGoToBedTimeAuto() { return remindGoToBedTimeAuto; }
	public long getShowTipMessageTime() { return showTipMessageTime; }
	/**
	 * Returns the live array, so changes made by the caller alter this object's state.
	 */
	public boolean[] getShowTipMessageIndex() { return showTipMessageIndex; }
	public long[] getGoToBedAlarmTimes() { return goToBedAlarmTimes; }
	public long getNoSleepDataTime() { return noSleepDataTime; }
	public long getSleepQtyFairTotalTime() { return sleepQtyFairTotalTime; }
	public long getArchiveSportsCaloriesTime() {return archiveSportsCaloriesTime; }
	public long getArchiveSportsStepsTime() {return archiveSportsStepsTime; }
	public long getReminderSyncTime() { return reminderSyncTime; }
	public long getPalOneWeekReportTime() { return palOneWeekReportTime; }
	public long getRemindTrainingTime() { return remindTrainingTime; }
	public long getBgnCheckTime() { return bgnCheckTime; }
	public long getRemindMoveReportTime() { return remindMoveReportTime; }
	public long getLastCheckTime() { return lastCheckTime; }
	public long getLastCheckTotalStep() { return lastCheckTotalStep; }
	public long getLastSyncTime() { return lastSyncTime; }
	public long getArchiveUvAlertTime() {return archiveUvAlertTime; }
	public long getRemindWeightRecordTime() { return remindWeightRecordTime; }
	public long getHealthSportReportTime() { return healthSportReportTime; }
	public long getHealthSleepTotalTime() { return healthSleepTotalTime; }
	
	
	/**
	 * Clears every field to 0 or false except lastCheckTotalStep, which clearCheckState sets to
	 * -1. Only this object changes; nothing is saved until saveInfo is called.
	 */
	public void reset() {
		
		Logger.r(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		Logger.r(TAG, "$$$ LoggerServiceInfo.reset() $$$");
		Logger.r(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		
		remindSportTimeA = 0;
		remindSportTimeB = 0;
		oneWeekReportTime = 0;
		unableSyncDevTime = 0;
		remindGoToBedTimeAuto = 0;
		showTipMessageTime = 0;
		archiveSportsCaloriesTime = 0;
		archiveSportsStepsTime = 0;
		noSleepDataTime = 0;
		sleepQtyFairTotalTime = 0;
		lastSyncTime = 0;
		archiveUvAlertTime = 0;
		reminderSyncTime = 0;
		palOneWeekReportTime = 0;
		remindTrainingTime = 0;
		healthSportReportTime = 0;
		healthSleepTotalTime = 0;
		
		// Delegated so the move-check fields get the same values here as when clearCheckState is
		// called on its own.
		clearCheckState();
		
		// Zeroed in place rather than replaced, so any holder of the array sees the change; a null
		// array is skipped.
		if (goToBedAlarmTimes != null) {
			for (int i = 0; i < 4; i++) {
				goToBedAlarmTimes[i] = 0;
			}
		}
		
		if (showTipMessageIndex != null) {
			for (int i = 0; i < 37; i++) {
				showTipMessageIndex[i] = false;
			}
		}
		
		// 每日提醒
		remindWeightRecordTime = 0;
	}
	
	/**
	 * Restarts the move-reminder check without touching other state. The step count goes to -1 so
	 * that it differs from a real reading of 0 steps.
	 */
	public void clearCheckState() {
		// 起立提醒
		remindMoveReportTime = 0;
		bgnCheckTime = 0;
		lastCheckTime = 0;
		lastCheckTotalStep = -1;
	}
}
