/*
 * Drives many HttpCallback timers from one java.util.Timer that ticks every period of 1000 ms.
 * Each registered callback has an interval in ticks, a count of elapsed ticks and a count of
 * fires, held in three maps keyed by the callback. When the elapsed count is a multiple of the
 * interval, onTick receives the new fire count. addTimer starts the Timer on demand. A tick that
 * finds no callbacks cancels it and drops the singleton, so the next getInstance builds a fresh
 * executor with empty maps.
 */
package cn.xiaoneng.task;

import cn.xiaoneng.util.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：统一定时器管理
 */
public class TimerExecutor {

    private static TimerExecutor instance=null;
    private Timer timer=null;
    /**
     * Tick length in milliseconds; the intervals given to addTimer count in these ticks.
     */
    private long period=1000;//毫秒
    private Map<HttpCallback,Integer> intervals=new ConcurrentHashMap<>();//计时器集合
    private Map<HttpCallback,Integer> fireCounts=new ConcurrentHashMap<>();//单项记时器已经触发的次数
    private Map<HttpCallback,Integer> elapsed=new ConcurrentHashMap<>();//单项记时器已经记时时间单位（次数）

    public static TimerExecutor getInstance(){
        if(instance==null){
            instance=new TimerExecutor();
        }
        return instance;
    }

    private TimerExecutor(){
    }

    private void start(){
        if(null==timer) {
            timer = new Timer();
            // Fixed rate with zero delay: the first tick runs right away, so a newly added
            // callback fires on its first tick.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        Logger.log("GlobalTimerExecutor","itimerExecutorMap: "+intervals);
                        // removeTimer never stops the Timer itself. The stop happens here, on the
                        // first tick after the last callback is gone.
                        if (intervals.size() == 0) stop();
                        for (HttpCallback iTimer : intervals.keySet()) {
                            if (null != intervals.get(iTimer)) {
                                int size=elapsed.get(iTimer);
                                int need=intervals.get(iTimer);
                                Logger.log("GlobalTimerExecutor","iTimer="+iTimer+",current="+size+",need="+need);
                                // With interval 3 the callback fires on ticks 1, 4, 7 and so on:
                                // elapsed goes 0, 1, 2, 3, and after each fire it is reset to 0
                                // and then incremented to 1. An interval of 0 throws here, and the
                                // catch ends this tick for the callbacks not yet visited.
                                if ((size%need) == 0) {
                                    Logger.log("GlobalTimerExecutor","iTimer="+iTimer);
                                    int num=fireCounts.get(iTimer)+1;
                                    fireCounts.put(iTimer,num);
                                    // onTick runs on the Timer thread. An exception from it also
                                    // ends the current tick for the remaining callbacks.
                                    iTimer.onTick(num);
                                    size=0;
                                }
                                elapsed.put(iTimer,++size);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }, 0, period);
        }
    }

    private void stop(){
        if(null!=timer){
            timer.cancel();
            timer=null;
            instance=null;
        }
    }

    /**
     * @param httpCallback 计时器对象
     * @param interval 每一单项记时器的触发时间控制（秒），时基以period为单位，1代表period*1
     */
    public void addTimer(HttpCallback httpCallback,Integer  interval){
        // A null callback or one already registered is ignored, so its counters are not reset.
        // interval must not be null, because ConcurrentHashMap rejects null values.
        if(null!=httpCallback&&!intervals.containsKey(httpCallback)){
            intervals.put(httpCallback,interval);
            elapsed.put(httpCallback,0);
            fireCounts.put(httpCallback,0);
            // start does nothing when the Timer is already running.
            start();
        }
    }

    /**
     * @param iTimer 记时器对象
     */
    public void removeTimer(HttpCallback iTimer){
        // A callback that is not registered is ignored, because remove on a missing key changes
        // nothing.
        if(null!=iTimer){
            Logger.log("removeITimerExecutor","removeITimerExecutoriTimer2="+iTimer);
            intervals.remove(iTimer);
            fireCounts.remove(iTimer);
            elapsed.remove(iTimer);
        }
    }

}
