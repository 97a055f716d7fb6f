/*
 * Runs registered Runnables repeatedly, each at its own interval, from one Timer that ticks once a
 * second after a one-second delay. addTask and removeTask keep two maps keyed by the same
 * Runnable, holding its interval and its last run time. They start the Timer with the first task
 * and cancel it when the last one is removed. Each tick, run() executes every due task on the
 * Timer's thread.
 */
package cn.xiaoneng.util;

import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PeriodicRunner extends TimerTask
{

	/**
	 * Tick period in ms; it also bounds precision, since a task can only start on a tick.
	 */
	private final long timeInterval = 1 * 1000;
	private Map<Runnable, Long> tasks;
	private Map<Runnable, Long> lastRunTimes;

	private Timer timer = null;

	public PeriodicRunner()
	{
		// Tasks are added and removed from other threads and from inside a task while the timer
		// thread goes through them.
		tasks = new ConcurrentHashMap<Runnable, Long>();
		lastRunTimes = new ConcurrentHashMap<Runnable, Long>();
	}

	private void startTimer()
	{
		if (timer == null)
		{
			timer = new Timer();
			// A TimerTask runs on one Timer only, so each new Timer gets its own task.
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					PeriodicRunner.this.run();
				}
			}, 1 * 1000, timeInterval);
		}
	}

	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public synchronized void addTask(Runnable runable, long ms)
	{
		try
		{
			if (runable != null && ms > 0 && !tasks.containsKey(runable))
			{
				startTimer();
				Logger.debug("addRunable :", runable.getClass().toString(),
						"timeinterval:", ("" + ms).toString());
				tasks.put(runable, ms);
				// A last-run time of 0 makes the new task due on the very next tick.
				lastRunTimes.put(runable, 0l);
			}
		}
		catch (Exception e)
		{
			Logger.error("Exception", e.toString());
		}

	}

	public synchronized void removeTask(Runnable runable)
	{
		try
		{
			if (runable != null && tasks.containsKey(runable))
			{
				Logger.debug("removeRunable:", "" + runable.getClass().toString());
				tasks.remove(runable);
				if(lastRunTimes.containsKey(runable)) {
					lastRunTimes.remove(runable);
				}

				if (tasks.size() == 0)
				{
					stopTimer();
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("Exception", e.toString());
		}
	}

	@Override
	public void run()
	{
		try
		{

			if (tasks != null && tasks.size() > 0)
			{
				long currentTime = System.currentTimeMillis();

				for (Runnable runable : tasks.keySet())
				{
					if (runable != null)
					{
						Long interval = tasks.get(runable);
						if(interval != null)
						{
							
							Long lastRunTime = lastRunTimes.get(runable);
							
							// A task runs only when strictly more than its interval has passed: a
							// 1000 ms task whose next tick lands exactly 1000 ms later waits one
							// more tick.
							if (lastRunTime != null && currentTime - lastRunTime <= interval)
							{
								continue;
							}
							// The time is stored before running, so a task that throws still waits
							// its full interval; the exception ends this pass, and the remaining
							// tasks wait for the next tick.
							lastRunTimes.put(runable, currentTime);
							runable.run();
						}

					}
				}
			}

		}
		catch (Exception e)
		{
			Log.w("", e.toString());
		}
	}
}
