/* Stand-in for MobileCore's CallbackResponse: with no MobileCore ad, nothing calls it. */
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {
	}

	void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}
