package mellevex.imtables;

import mellevex.scheduler.SchedulerInterface;

import java.util.Properties;

/**
 * The log lines collected from one device, consumed in time order by IMLogsResult's merge.
 */
public class IMLogsResultDevice {
	public String m_device;
	/** the device's start of the logs (yyyyMMdd_HHmmss) */
	public String m_startTime;
	/** the device's log lines, each ending with "\n" */
	public String m_result = "";
	/** the device's clock correction in seconds */
	private int m_corrigTime;

	public IMLogsResultDevice(String device) {
		m_device = device;
	}

	/** @return the time (TaskDT, yyyyMMdd_HHmmss) of the next line */
	private String nextTime() {
		int end = m_result.indexOf('\n');
		// The last line may lack "\n"; then the whole rest is the next line.
		return IMLogsResult.parseLine(end < 0 ? m_result : m_result.substring(0, end)).getProperty("TaskDT");
	}

	/**
	 * When skip, drops the lines before the first line at or after the start time.
	 */
	public void goAfterRealStart(boolean skip) {
		if (!skip || m_startTime == null)
			return;
		// String order equals time order for the fixed-width yyyyMMdd_HHmmss form. The uncorrected
		// time is compared here.
		while (!m_result.isEmpty() && nextTime().compareTo(m_startTime) < 0)
			getNextLine();
	}

	/**
	 * @return the clock correction in seconds: the FNAM value of the last "timestamp" line, 0 when
	 *         there is none or it is no number
	 */
	public int calcCorrigTime() {
		// Reset first, so a result without a timestamp line gives 0 rather than an earlier value.
		m_corrigTime = 0;
		for (String line : m_result.split("\n")) {
			Properties p = line.isEmpty() ? null : IMLogsResult.parseLine(line);
			if (p != null && "timestamp".equals(p.getProperty("ACTN"))) {
				try {
					m_corrigTime = Integer.parseInt(p.getProperty("FNAM").trim());
				} catch (NumberFormatException e) {
					// A bad value resets the correction to 0, even after an earlier good timestamp
					// line.
					m_corrigTime = 0;
				}
			}
		}
		return m_corrigTime;
	}

	/** @return the corrected time (yyyyMMdd_HHmmss) of the next line, null when none is left */
	public String getActualTime() {
		// The correction can cross midnight: 235950 plus 20 seconds gives 000010 of the next day.
		return m_result.isEmpty() ? null : SchedulerInterface.addToDateTime(nextTime(), m_corrigTime);
	}

	/** Removes the next line. @return it, with its "\n" */
	public String getNextLine() {
		int end = m_result.indexOf('\n') + 1;
		// A last line without "\n" gets one, so every returned line ends with it.
		String line = end == 0 ? m_result + "\n" : m_result.substring(0, end);
		m_result = end == 0 ? "" : m_result.substring(end);
		return line;
	}
}
