/*
 * Holds one order's identifiers, times, channel, price and two flags as a serializable value, with
 * every setter returning this so calls can be chained. Values are stored exactly as passed, with
 * no parsing or checking. The nested Builder collects the same fields with its own defaults, and
 * build() copies them into a new instance.
 */
package com.dropbox.mfsdk.entry;

import java.io.Serializable;

public class OrderCache implements Serializable {

	private String orderId;
	private String extInfo;
	private String createTime;
	private String orderTime;
	private String uuid;
	private String channel;
	private String price;
	/**
	 * Only read and written through isNotified and setNotified; nothing in this class changes it.
	 */
	private boolean notified;

	/**
	 * Read through getLock rather than an is-prefixed getter, unlike notified.
	 */
	private boolean lock;

	public String getOrderId() {
		return orderId;
	}

	/**
	 * Returns this so setters chain, e.g. new OrderCache().setOrderId(id).setPrice(p).
	 */
	public OrderCache setOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public OrderCache setExtInfo(String extInfo) {
		this.extInfo = extInfo;
		return this;
	}

	public String getCreateTime() {
		return createTime;
	}

	public OrderCache setCreateTime(String createTime) {
		this.createTime = createTime;
		return this;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public OrderCache setOrderTime(String orderTime) {
		this.orderTime = orderTime;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public OrderCache setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public boolean isNotified() {
		return notified;
	}

	public OrderCache setNotified(boolean notified) {
		this.notified = notified;
		return this;
	}

	public String getChannel() {
		return channel;
	}

	public OrderCache setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public String getPrice() {
		return price;
	}

	public OrderCache setPrice(String price) {
		this.price = price;
		return this;
	}

	public OrderCache setLock(boolean lock) {
		this.lock = lock;
		return this;
	}

	public boolean getLock() {
		return this.lock;
	}

	@Override
	public String toString() {
		// Every field is wrapped in quotes, the booleans too, so a fresh instance prints
		// notified='false' and a null string prints as 'null'.
		return "OrderCache{" +
				"orderId='" + orderId + '\'' +
				", extInfo='" + extInfo + '\'' +
				", createTime='" + createTime + '\'' +
				", orderTime='" + orderTime + '\'' +
				", uuid='" + uuid + '\'' +
				", channel='" + channel + '\'' +
				", price='" + price + '\'' +
				", notified='" + notified + '\'' +
				", lock='" + lock + '\'' +
				'}';
	}

	public static class Builder {
		private String orderId;
		private String extInfo;
		private String createTime;
		private String orderTime;
		private String uuid;
		private String channel;
		private String price;
		private boolean notified;
		private boolean lock;

		/**
		 * Every string is set to "" except price, which stays null, so build() without setPrice
		 * yields price null next to empty strings elsewhere.
		 */
		public Builder() {
			orderId = "";
			extInfo = "";
			createTime = "";
			orderTime = "";
			uuid = "";
			channel = "";
			notified = false;
			lock = false;
		}

		public Builder setOrderId(String orderId) {
			this.orderId = orderId;
			return this;
		}

		public Builder setExtInfo(String extInfo) {
			this.extInfo = extInfo;
			return this;
		}

		public Builder setCreateTime(String createTime) {
			this.createTime = createTime;
			return this;
		}

		public Builder setOrderTime(String orderTime) {
			this.orderTime = orderTime;
			return this;
		}

		public Builder setUuid(String uuid) {
			this.uuid = uuid;
			return this;
		}

		public Builder setNotified(boolean notified) {
			this.notified = notified;
			return this;
		}

		public Builder setChannel(String channel) {
			this.channel = channel;
			return this;
		}

		public Builder setPrice(String price) {
			this.price = price;
			return this;
		}

		public Builder setLock(boolean lock) {
			this.lock = lock;
			return this;
		}

		/**
		 * Each call makes a new OrderCache, so one Builder can produce several independent
		 * instances; the setter order here has no effect.
		 */
		public OrderCache build() {
			OrderCache orderInfo = new OrderCache();
			orderInfo.setExtInfo(extInfo);
			orderInfo.setCreateTime(createTime);
			orderInfo.setOrderId(orderId);
			orderInfo.setOrderTime(orderTime);
			orderInfo.setUuid(uuid);
			orderInfo.setNotified(notified);
			orderInfo.setChannel(channel);
			orderInfo.setPrice(price);
			orderInfo.setLock(lock);
			return orderInfo;
		}
	}
}
