/*
 * Stand-in for Meiqia's com.meiqia.core.bean.MQMessage (not served by any registry): a chat
 * message.
 */
package com.meiqia.core.bean;

public class MQMessage {
}
