package com.tordetix.scryer;

/**
 * 处理特殊指令的监听类.<br>
 * 
 * 通过 {@link #getCommandPrefix() }获取支持处理的指令前缀, 
 * 属于该前缀的指令通过 {@link #handleCommand(String, String) } 处理.<br>
 */
public interface ScryerCommandListener {

	/** @return 支持处理的指令前缀 */
	public String getCommandPrefix();

	/**
	 * 处理特殊指令
	 * 
	 * @param commandName  命令名称
	 * @param parameter   参数
	 * @return 返回执行结果
	 */
	public String handleCommand(String commandName, String parameter);

}
