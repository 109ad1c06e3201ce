/*
 * Reads the signed-in user's account list, name and last login time from the session and wraps
 * them in a UserInfoResponse.
 */
package com.wellato.mbaas.portal.handler;

import com.wellato.mbaas.portal.entity.Account;
import com.wellato.mbaas.portal.entity.UserInfoResponse;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

@Component
public class UserInfoHandler {

    /**
     * Any attribute missing from the session is passed on as null, and the account list is cast to
     * ArrayList without a check.
     */
    public UserInfoResponse getAllAccountDetails(HttpSession httpSession) {

        ArrayList<Account> accountsDetails = (ArrayList<Account>) httpSession
                .getAttribute("accounts_info_map");

        String username = (String) httpSession.getAttribute("name");

        String lastLoggedOnUTC = (String) httpSession.getAttribute("last_logged_on_utc");

        UserInfoResponse userInfoResponse = new UserInfoResponse(accountsDetails, username,
                lastLoggedOnUTC);

        return userInfoResponse;

    }
}
