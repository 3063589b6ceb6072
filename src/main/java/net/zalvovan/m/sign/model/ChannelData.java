package net.zalvovan.m.sign.model;

/**
 * Channel data of the signed-in user; SignImpl keeps none, so it hands back null.
 */
public class ChannelData {
}
