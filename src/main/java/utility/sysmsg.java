/*
 * Builds one HTML page reporting JVM state from the java.lang.management beans: operating system,
 * JIT compilation, class loading, runtime and uptime, memory managers, garbage collectors, heap
 * and non-heap usage, each memory pool, and threads with any deadlock. getSystemMsg appends these
 * sections in that fixed order to a single buffer, ending lines with "<br/>" and indenting nested
 * fields with a run of &nbsp;. Nothing is kept between calls, so each call reads fresh values. The
 * two private helpers supply the physical-memory and swap figures that only the com.sun.management
 * subtype of the operating-system bean offers.
 */
package utility;

import com.alibaba.fastjson.JSONException;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("restriction")
public class sysmsg {
  /**
   * Bytes per mebibyte; sizes are divided by it in long arithmetic, so 1,572,864 bytes shows as 1.
   */
  public static final long MB = 1024 * 1024;
  public String getSystemMsg() throws JSONException {
    StringBuffer msg = new StringBuffer();
    // cline ends every output line; kg is the indent placed before the nested fields of managers,
    // collectors and pools.
    String cline = "<br/>";
    String kg = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    msg.append("<!DOCTYPE html>");
    msg.append("<html>");
    msg.append("<head>");
    msg.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
    msg.append("</head>");
    msg.append("<body>");
    msg.append("===========打印系统信息==========").append(cline);
    OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
    msg.append("系统名称:").append(system.getName()).append(cline);
    msg.append("系统版本:").append(system.getVersion()).append(cline);
    msg.append("操作系统的架构:").append(system.getArch()).append(cline);
    msg.append("可用的内核数:").append(system.getAvailableProcessors())
        .append(cline);
    // Memory and swap figures exist only on the com.sun.management subtype, so for any other bean
    // this block is skipped and the section ends after the core count.
    if (isSunOsMBean(system)) {
      // Used memory is total minus free: 17,179,869,184 total and 4,294,967,296 free give
      // 12,884,901,888 bytes, shown as 12288.
      long totalPhysicalMemory = getLongFromOperatingSystem(system,
          "getTotalPhysicalMemorySize");
      long freePhysicalMemory = getLongFromOperatingSystem(system,
          "getFreePhysicalMemorySize");
      long usedPhysicalMemorySize = totalPhysicalMemory - freePhysicalMemory;
      msg.append("总物理内存(M):");
      msg.append(totalPhysicalMemory / MB).append(cline);
      msg.append("已用物理内存(M):");
      msg.append(usedPhysicalMemorySize / MB).append(cline);
      long totalSwapSpaceSize = getLongFromOperatingSystem(system,
          "getTotalSwapSpaceSize");
      long freeSwapSpaceSize = getLongFromOperatingSystem(system,
          "getFreeSwapSpaceSize");
      long usedSwapSpaceSize = totalSwapSpaceSize - freeSwapSpaceSize;
      msg.append("总交换空间(M):");
      msg.append(totalSwapSpaceSize / MB).append(cline);
      msg.append("已用交换空间(M):");
      msg.append(usedSwapSpaceSize / MB).append(cline);
      msg.append("剩余交换空间(M):");
      msg.append(freeSwapSpaceSize / MB).append(cline);
    }
    msg.append("===========打印编译信息==========").append(cline);
    CompilationMXBean compilation = ManagementFactory.getCompilationMXBean();
    msg.append("JIT编译器名称：").append(compilation.getName()).append(cline);
    // Compilation time comes in milliseconds and is truncated to whole seconds, so 2,750 shows as
    // 2; the line is omitted when the JVM cannot monitor it.
    if (compilation.isCompilationTimeMonitoringSupported()) {
      msg.append("总编译时间：").append(compilation.getTotalCompilationTime() / 1000)
          .append("秒").append(cline);
    }

    msg.append("===========打印类加载信息==========").append(cline);
    ClassLoadingMXBean classLoad = ManagementFactory.getClassLoadingMXBean();
    msg.append("已加载类总数：").append(classLoad.getTotalLoadedClassCount())
        .append(cline);
    msg.append("已加载当前类：").append(classLoad.getLoadedClassCount())
        .append(cline);
    msg.append("已卸载类总数：").append(classLoad.getUnloadedClassCount())
        .append(cline);
    msg.append("===========打印运行时信息==========").append(cline);
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    // The text before the first @ of the runtime name is shown as the PID; on HotSpot that name
    // has the form pid@hostname.
    msg.append("进程PID=").append(runtime.getName().split("@")[0]).append(cline);
    msg.append("jvm规范名称:").append(runtime.getSpecName()).append(cline);
    msg.append("jvm规范运营商:").append(runtime.getSpecVendor()).append(cline);
    msg.append("jvm规范版本:").append(runtime.getSpecVersion()).append(cline);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(runtime.getStartTime());
    msg.append("jvm启动时间:")
        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()))
        .append(cline);
    // Uptime in milliseconds is split by repeated division and remainder, and a unit is written
    // only when its count is above zero: 90,061,000 gives 1天1小时1分1秒, 86,460,000 gives 1天1分, and
    // anything under a second gives an empty string.
    long runtitme = runtime.getUptime();
    String timestr = "";
    long daytimes = 24 * 60 * 60 * 1000;
    if (runtitme / daytimes > 0) {
      timestr = (runtitme / daytimes) + "天";
      runtitme = runtitme % daytimes;
    }
    long hourtimes = 60 * 60 * 1000;
    if (runtitme / hourtimes > 0) {
      timestr = timestr + (runtitme / hourtimes) + "小时";
      runtitme = runtitme % hourtimes;
    }
    long mtimes = 60 * 1000;
    if (runtitme / mtimes > 0) {
      timestr = timestr + (runtitme / mtimes) + "分";
      runtitme = runtitme % mtimes;
    }
    long mmtimes = 1000;
    // Leftover milliseconds below one second are dropped, not rounded.
    if (runtitme / mmtimes > 0) {
      timestr = timestr + (runtitme / mmtimes) + "秒";
    }
    msg.append("jvm正常运行时间:").append(timestr).append(cline);
    msg.append("jvm名称:").append(runtime.getVmName()).append(cline);
    msg.append("jvm运营商:").append(runtime.getVmVendor()).append(cline);
    msg.append("jvm实现版本:").append(runtime.getVmVersion()).append(cline);

    // Each start-up argument gets its own indented line; the header is left out when there are
    // none.
    List<String> args = runtime.getInputArguments();
    if (args != null && !args.isEmpty()) {
      msg.append("vm参数:").append(cline);
      for (String arg : args) {
        msg.append(kg).append(arg).append(cline);
      }
    }

    msg.append("===========打印内存管理器信息==========").append(cline);
    List<MemoryManagerMXBean> managers = ManagementFactory
        .getMemoryManagerMXBeans();
    // Arrays.deepToString renders each manager's pool-name array in the form [a, b].
    if (managers != null && !managers.isEmpty()) {
      for (MemoryManagerMXBean manager : managers) {
        msg.append("vm内存管理器：").append(cline).append(kg)
            .append("名称=").append(manager.getName())
            .append(cline).append(kg).append(",管理的内存区=")
            .append(Arrays.deepToString(manager.getMemoryPoolNames()))
            .append(cline).append(kg).append(",ObjectName=")
            .append(manager.getObjectName()).append(cline);
      }
    }
    msg.append("===========打印垃圾回收信息==========").append(cline);
    List<GarbageCollectorMXBean> garbages = ManagementFactory
        .getGarbageCollectorMXBeans();
    // Collection count and time are running totals since JVM start, and the time is in
    // milliseconds.
    for (GarbageCollectorMXBean garbage : garbages) {
      msg.append("垃圾收集器：").append(cline).append(kg)
          .append("名称=").append(garbage.getName()).append(cline)
          .append(kg).append("收集=")
          .append(garbage.getCollectionCount()).append(cline).append(kg)
          .append("总花费时间=").append(garbage.getCollectionTime())
          .append(cline).append(kg).append("内存区名称=")
          .append(Arrays.deepToString(garbage.getMemoryPoolNames()))
          .append(cline);
    }
    msg.append("===========打印vm内存信息==========").append(cline);
    MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    // A heap with no defined maximum reports -1, which prints as 0 after the integer division by
    // MB.
    MemoryUsage headMemory = memory.getHeapMemoryUsage();
    msg.append("head堆:").append(cline);
    msg.append(kg).append("初始(M):")
        .append(headMemory.getInit() / MB).append(cline);
    msg.append(kg).append("最大(上限)(M):")
        .append(headMemory.getMax() / MB).append(cline);
    msg.append(kg).append("当前(已使用)(M):")
        .append(headMemory.getUsed() / MB).append(cline);
    msg.append(kg).append("提交的内存(已申请)(M):")
        .append(headMemory.getCommitted() / MB).append(cline);
    // Usage is used over committed rather than over max: the long product used*100 is cast to
    // double before dividing, so 300 MB used of 512 MB committed gives 58.59375, rounded to two
    // places; a committed size of zero makes the quotient Infinity or NaN before rounding.
    msg.append(kg).append("使用率:")
        .append(utility.tools.Math.round(
            (double) (headMemory.getUsed() * 100L) / headMemory.getCommitted(),
            2))
        .append("%").append(cline);

    // Non-heap figures are printed in the same layout and with the same used-over-committed rate
    // as the heap block above.
    msg.append("non-head非堆:").append(cline);
    MemoryUsage nonheadMemory = memory.getNonHeapMemoryUsage();
    msg.append(kg).append("初始(M):")
        .append(nonheadMemory.getInit() / MB).append(cline);
    msg.append(kg).append("最大(上限)(M):")
        .append(nonheadMemory.getMax() / MB).append(cline);
    msg.append(kg).append("当前(已使用)(M):")
        .append(nonheadMemory.getUsed() / MB).append(cline);
    msg.append(kg).append("提交的内存(已申请)(M):")
        .append(nonheadMemory.getCommitted() / MB).append(cline);
    msg.append(kg).append("使用率:")
        .append(utility.tools
            .Math
            .round(
                (double) (nonheadMemory.getUsed() * 100L)
                    / nonheadMemory.getCommitted(),
                2))
        .append("%").append(cline);

    msg.append("===========打印vm各内存区信息==========").append(cline);
    List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    if (pools != null && !pools.isEmpty()) {
      // getUsage is called afresh for every figure, so the sizes in one pool entry come from
      // separate snapshots and need not add up.
      for (MemoryPoolMXBean pool : pools) {
        msg.append("vm内存区:").append(cline).append(kg)
            .append("名称=").append(pool.getName()).append(cline)
            .append(kg).append("所属内存管理者=")
            .append(Arrays.deepToString(pool.getMemoryManagerNames()))
            .append(cline).append(kg).append("ObjectName=")
            .append(pool.getObjectName()).append(cline).append(kg)
            .append("初始大小(M)=").append(pool.getUsage().getInit() / MB)
            .append(cline).append(kg).append("最大(上限)(M)=")
            .append(pool.getUsage().getMax() / MB).append(cline)
            .append(kg).append("已用大小(M)=")
            .append(pool.getUsage().getUsed() / MB).append(cline)
            .append(kg).append("已提交(已申请)(M)=")
            .append(pool.getUsage().getCommitted() / MB).append(cline)
            .append(kg).append("使用率=")
            .append(utility.tools.Math
                .round(
                    (double) (pool.getUsage().getUsed() * 100L)
                        / pool.getUsage().getCommitted(),
                    2))
            .append("%").append(cline);
      }
    }
    msg.append("===========打印线程==========").append(cline);
    ThreadMXBean thread = ManagementFactory.getThreadMXBean();
    msg.append("ObjectName=").append(thread.getObjectName()).append(cline);
    msg.append("仍活动的线程总数=").append(thread.getThreadCount()).append(cline);
    msg.append("峰值=").append(thread.getPeakThreadCount()).append(cline);
    msg.append("线程总数（被创建并执行过的线程总数）=")
        .append(thread.getTotalStartedThreadCount())
        .append(cline);
    msg.append("当初仍活动的守护线程（daemonThread）总数=")
        .append(thread.getDaemonThreadCount()).append(cline);
    // findDeadlockedThreads returns null when no thread is deadlocked, so the deadlock block then
    // prints nothing.
    long deadlockedIds[] = thread.findDeadlockedThreads();
    if (deadlockedIds != null && deadlockedIds.length > 0) {
      // getThreadInfo without a depth argument fetches no stack frames, so the stack column prints
      // as [].
      ThreadInfo[] deadlockInfos = thread.getThreadInfo(deadlockedIds);
      msg.append("死锁线程信息:").append(cline);
      // Each row prints five tab-separated values: name, state, blocked time, waited time and
      // stack trace.
      msg.append("\t\t线程名称\t\t状态\t\t").append(cline);
      for (ThreadInfo deadlockInfo : deadlockInfos) {

        msg.append("\t\t").append(deadlockInfo.getThreadName())
            .append("\t\t").append(deadlockInfo.getThreadState())
            .append("\t\t").append(deadlockInfo.getBlockedTime())
            .append("\t\t").append(deadlockInfo.getWaitedTime())
            .append("\t\t").append(Arrays.toString(deadlockInfo.getStackTrace()))
            .append(cline);
      }
    }

    msg.append("</body>");
    msg.append("</html>");
    return msg.toString();
  }

  /**
   * Calls the named no-argument getter of com.sun.management.OperatingSystemMXBean on the bean by
   * reflection and unboxes the Long it returns; callers check isSunOsMBean first, because invoke
   * on a bean of another type throws IllegalArgumentException.
   */
  private static long getLongFromOperatingSystem(
      OperatingSystemMXBean operatingSystem, String methodName) {

    try {
      Method method = com.sun.management.OperatingSystemMXBean.class.getMethod(methodName,
          (Class<?>[]) null);
      method.setAccessible(true);
      return (Long) method.invoke(operatingSystem, (Object[]) null);
    } catch (InvocationTargetException e) {
      // Unwraps the getter's own failure: an Error or RuntimeException is rethrown as it is, and
      // any other cause is wrapped in IllegalStateException.
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      } else if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (NoSuchMethodException e) {
      // A method name that the interface lacks surfaces as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }

  }

  /**
   * True only for the com.sun.management subtype that carries the memory and swap getters.
   */
  private static boolean isSunOsMBean(OperatingSystemMXBean operatingSystem) {
    return operatingSystem instanceof com.sun.management.OperatingSystemMXBean;
  }
}
