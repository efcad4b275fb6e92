/*
 * Holds one product order whose values are fixed once built, since the order exposes only getters.
 * The nested Builder collects the values through setters. Its create() copies them into a new
 * order through the private constructor and works out the total price as unit price times count.
 * Builder defaults are a count of 1, the static PRICE as unit price, empty strings for the text
 * fields, and a null product name.
 */
package com.zenvetia.promotionad;

public class PPMarketOrder {
	/**
	 * This is read by each Builder's field initializer when the builder is constructed.
	 * Reassigning it changes the default unit price only for builders created afterwards; existing
	 * builders and orders keep the price they already hold.
	 */
	public static int PRICE = 1590;
	private String mProductName;
	private int mProductCount;
	private int mProductUnitPrice;
	public String getProductName() {
		return mProductName;
	}

	public int getProductCount() {
		return mProductCount;
	}

	public int getProductUnitPrice() {
		return mProductUnitPrice;
	}

	public int getProductTotalPrice() {
		// The total is not recalculated here. It returns the value that create() stored when the
		// order was built, so it cannot drift from the unit price and count.
		return mProductTotalPrice;
	}

	public String getCustomerName() {
		return mCustomerName;
	}

	public String getCustomerPhone() {
		return mCustomerPhone;
	}

	public boolean getIsNeedBusinessNumber() {
		return mIsNeedBusinessNumber;
	}

	public String getBusinessNumber() {
		return mBusinessNumber;
	}

	public String getBusinessTitle() {
		return mBusinessTitle;
	}

	public String getFamilyStoreNumber() {
		return mFamilyStoreNumber;
	}

	public String getNote() {
		return mNote;
	}

	public String getInfo() {
		return mInfo;
	}

	/**
	 * Set only by Builder.create(). It is an int product, so a very large unit price times count
	 * wraps around silently instead of failing.
	 */
	private int mProductTotalPrice;
	private String mCustomerName;
	private String mCustomerPhone;
	/**
	 * Copied independently of mBusinessNumber. Nothing ties the flag to whether a number was
	 * actually supplied.
	 */
	private boolean mIsNeedBusinessNumber;
	private String mBusinessNumber;
	private String mNote;
	private String mFamilyStoreNumber;
	private String mBusinessTitle;
	private String mInfo;

	/**
	 * Setters return void, so calls cannot be chained. The same builder can call create()
	 * repeatedly, and each call yields a new order from the builder's current values.
	 */
	public static class Builder {
		private String mProductName;
		private int mProductCount = 1;
		private int mProductUnitPrice = PRICE;
		private String mCustomerName = "";
		private String mCustomerPhone = "";
		private boolean mIsNeedBusinessNumber;
		private String mBusinessNumber = "";
		private String mBusinessTitle =  "";
		private String mNote = "";
		private String mFamilyStoreNumber = "";
		private String mInfo = "";
		
		public PPMarketOrder create() {
			PPMarketOrder order = new PPMarketOrder();
			order.mProductName = this.mProductName;
			order.mProductCount = this.mProductCount;
			order.mProductUnitPrice = this.mProductUnitPrice;
			// With the defaults (count 1, PRICE 1590) the total is 1590. After setProductCount(3)
			// it becomes 3 × 1590 = 4770.
			order.mProductTotalPrice = this.mProductUnitPrice * this.mProductCount;
			order.mCustomerName = this.mCustomerName;
			order.mCustomerPhone = this.mCustomerPhone;
			order.mIsNeedBusinessNumber = this.mIsNeedBusinessNumber;
			order.mBusinessNumber = this.mBusinessNumber;
			order.mBusinessTitle = this.mBusinessTitle;
			order.mNote = this.mNote;
			order.mFamilyStoreNumber = this.mFamilyStoreNumber;
			order.mInfo = this.mInfo;
			return order;
		}
		
		public void setProductName(String aProductName) {
			mProductName = aProductName;
		}
		
		public void setProductCount(int aProductCount) {
			mProductCount = aProductCount;
		}
		
		public void setProductUnitPrice(int aProductUnitPrice) {
			mProductUnitPrice = aProductUnitPrice;
		}
		
		public void setCustomerName(String aCustomerName) {
			mCustomerName = aCustomerName;
		}
		
		public void setCustomerPhone(String aCustomerPhone) {
			mCustomerPhone = aCustomerPhone;
		}
		
		public void setIsNeedBusinessNumber(boolean aIsNeedBusinessNumber) {
			mIsNeedBusinessNumber = aIsNeedBusinessNumber;
		}
		
		public void setBusinessNumber(String aBusinessNumber) {
			mBusinessNumber = aBusinessNumber;
		}
		
		/**
		 * Stores into mBusinessTitle, so the value comes back through getBusinessTitle().
		 */
		public void setBusinessName(String aBusinessName) {
			mBusinessTitle = aBusinessName;
		}
		
		public void setNote(String aNote) {
			mNote = aNote;
		}
		
		public void setFamilyStoreNumber(String aFamilyStoreNumber) {
			mFamilyStoreNumber = aFamilyStoreNumber;
		}

		public void setInfo(String aInfo) {
			mInfo = aInfo;
		}
		
		public String getProductName() {
			return mProductName;
		}
		
		public int getProductUnitPrice() {
			return mProductUnitPrice;
		}
		
		public int getProductCount() {
			return mProductCount;
		}
		
		public String getCustomerName() {
			return mCustomerName;
		}
		
		public String getCustomerPhone() {
			return mCustomerPhone;
		}
		
		public boolean getIsNeedBusinessNumber() {
			return mIsNeedBusinessNumber;
		}
		
		public String getBusinessNumber() {
			return mBusinessNumber;
		}
		
		public String getBusinessTitle() {
			return mBusinessTitle;
		}
		
		public String getNote() {
			return mNote;
		}
		
		public String getFamilyStoreNumber() {
			return mFamilyStoreNumber;
		}
	}
	
	
	
	/**
	 * Private, so orders come only from Builder.create(), which as a nested class can assign the
	 * private fields directly.
	 */
	private PPMarketOrder() {
		
	}
	

	
}
