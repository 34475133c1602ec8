/*
 * Single polled query for the center link status; tests wait for its value to change.
 */
package com.briraria.xflow.message.node.interfaces;

/**
 * 与中心连接状态的监控：1正常，-1异常，2尚未检测
 */
public interface ConnectionMonitor {

	public int getConnectionStatus();
}
