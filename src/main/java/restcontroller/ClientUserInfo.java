/*
 * Extends UserInfo, passing the controller straight to its parent.
 */
package restcontroller;

import common.Controller;
import common.UserInfo;
import common.data.Row;

public class ClientUserInfo extends UserInfo{

	public ClientUserInfo(Controller controller) {
		super(controller);
	}

	/**
	 * Returns the given row object itself, with no change.
	 */
	public static Row setLoginReturn(long usersiteid, Row userrow) {
		return userrow;
	}

}
