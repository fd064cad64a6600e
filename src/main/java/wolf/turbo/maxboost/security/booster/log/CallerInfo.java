/*
 * Reads the current stack trace to describe a calling frame, either as a "[file | line | method] "
 * tag or as the bare method name.
 */
package wolf.turbo.maxboost.security.booster.log;

/**
 * 获取调用位置的当前文件、行号和方法
 */
public abstract class CallerInfo {

	/**
	 * @param wrappersCount 包含wolf.turbo.maxboost.security.booster.log.Logger 个数
	 */
	public static String getFileLineMethod(int wrappersCount) {
		final StackTraceElement[] ste = new Exception().getStackTrace();
		// Index 0 is this method, so wrappersCount picks the frame that many calls up.
		final StackTraceElement s = ste[wrappersCount];

		final StringBuilder sb = new StringBuilder();

		sb.append("[").append(s.getFileName()).append(" | ").append(s.getLineNumber()).append(" | ")
		        .append(s.getMethodName()).append("]");

		return sb.toString() + " ";
	}

	/**
	 * 返回调用此方法的方法名
	 */
	public static String _FUNC_() {
		final StackTraceElement[] ste = new Exception().getStackTrace();
		final StackTraceElement s = ste[1];
		return s.getMethodName();
	}
}
