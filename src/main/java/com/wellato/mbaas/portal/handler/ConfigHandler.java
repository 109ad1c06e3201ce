/*
 * Spring component that returns ModelAndView objects naming the "accountsSetup" and
 * "oneboxAutoReg" views, each without any model data.
 */
package com.wellato.mbaas.portal.handler;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ConfigHandler {

    public ModelAndView getConfigPageModel() {
        ModelAndView model = new ModelAndView("accountsSetup");
        return model;
    }

    public ModelAndView getAmiConfigPageModel() {
        ModelAndView model = new ModelAndView("oneboxAutoReg");
        return model;
    }

}
