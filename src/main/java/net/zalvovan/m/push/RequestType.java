package net.zalvovan.m.push;

/**
 * The four kinds of PushRequest that PushFactory creates.
 */
public enum RequestType {
	RegistPushInfo,
	UpdatePushInfo,
	UpdateMobileDeviceInfo,
	ReadAllPushData
}
