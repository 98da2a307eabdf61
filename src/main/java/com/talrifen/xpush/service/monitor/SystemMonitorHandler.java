package com.talrifen.xpush.service.monitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

/**
 * Samples system, process and network figures from /proc (Linux) into a SystemMonitorData
 * every few seconds. CPU figures are percentages over the last interval, like top ("12.3"; for
 * the process 100.0 is one busy CPU), memory, swap and process sizes are kB like top and ps
 * ("16318412k"), network totals are bytes received/sent on all interfaces since boot.
 */
public class SystemMonitorHandler implements DaemonRunnable {

    /** Sampling interval in milliseconds. */
    private static final long INTERVAL = 3000;

    private final SystemMonitorData data;

    /** Counters of the previous sample, in jiffies; zero before the first (figures since boot). */
    private long lastUser, lastSys, lastIdle, lastTotal, lastProcess;

    public SystemMonitorHandler(SystemMonitorData data) {
        this.data = data;
        data.setProcessPid(ProcessHandle.current().pid());
    }

    public boolean onStart() {
        return true;
    }

    public boolean onStop() {
        return true;
    }

    public boolean onSuspend() {
        return true;
    }

    public boolean onResume() {
        return true;
    }

    /**
     * Waits one interval; consume then takes the sample.
     */
    public Object provide(DaemonControl ctrl) throws Throwable {
        Thread.sleep(INTERVAL);
        return null;
    }

    public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
        // First line: cpu user nice system idle iowait irq softirq steal guest guest_nice.
        List<String> stat = Files.readAllLines(Paths.get("/proc/stat"));
        String[] cpu = stat.get(0).trim().split("\\s+");
        long user = Long.parseLong(cpu[1]);
        long sys = Long.parseLong(cpu[3]);
        long idle = Long.parseLong(cpu[4]);
        long total = 0;
        // Guest time is already part of user, so the sum stops at steal.
        for (int i = 1; i < cpu.length && i <= 8; i++) {
            total += Long.parseLong(cpu[i]);
        }
        int cpus = 0;
        for (String line : stat) {
            if (line.matches("cpu\\d+\\s.*")) {
                cpus++;
            }
        }
        long delta = Math.max(total - lastTotal, 1);
        data.setCpuUser(percent(user - lastUser, delta));
        data.setCpuSys(percent(sys - lastSys, delta));
        data.setCpuIdle(percent(idle - lastIdle, delta));

        Map<String, String> mem = readFields("/proc/meminfo");
        long memTotal = Long.parseLong(mem.get("MemTotal"));
        long memFree = Long.parseLong(mem.get("MemFree"));
        long swapTotal = Long.parseLong(mem.get("SwapTotal"));
        long swapFree = Long.parseLong(mem.get("SwapFree"));
        data.setMemoryTotal(memTotal + "k");
        data.setMemoryUsed((memTotal - memFree) + "k");
        data.setMemroyFree(memFree + "k");
        data.setSwapTotal(swapTotal + "k");
        data.setSwapUsed((swapTotal - swapFree) + "k");
        data.setSwapFree(swapFree + "k");

        Map<String, String> status = readFields("/proc/self/status");
        data.setProcessName(status.get("Name"));
        data.setProcessSize(status.get("VmSize") + "k");
        data.setProcessRss(status.get("VmRSS") + "k");

        // Fields after the ")" closing the command name start at field 3 (state); utime and
        // stime are fields 14 and 15.
        String self = new String(Files.readAllBytes(Paths.get("/proc/self/stat")));
        String[] fields = self.substring(self.lastIndexOf(')') + 1).trim().split("\\s+");
        long process = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        data.setProcessCpu(percent((process - lastProcess) * Math.max(cpus, 1), delta));

        // Two header lines, then "iface: rx_bytes ... (8 rx fields) tx_bytes ...".
        List<String> dev = Files.readAllLines(Paths.get("/proc/net/dev"));
        long rx = 0, tx = 0;
        for (String line : dev.subList(2, dev.size())) {
            String[] v = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            rx += Long.parseLong(v[0]);
            tx += Long.parseLong(v[8]);
        }
        data.setTotalrx(String.valueOf(rx));
        data.setTotaltx(String.valueOf(tx));

        lastUser = user;
        lastSys = sys;
        lastIdle = idle;
        lastTotal = total;
        lastProcess = process;
    }

    public void garbage() {
    }

    private static String percent(long part, long whole) {
        return String.format("%.1f", part * 100.0 / whole);
    }

    /**
     * Reads "Key:   value [kB]" lines into key to first value word.
     */
    private static Map<String, String> readFields(String path) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                map.put(line.substring(0, colon), line.substring(colon + 1).trim().split("\\s+")[0]);
            }
        }
        return map;
    }
}
