/*
 * Supplies a ModelAndView for the "welcome" view with no model attributes added.
 */
package com.wellato.mbaas.portal.handler;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class WelcomeHandler {
    
    public ModelAndView getWelcomeModel() {
        ModelAndView serviceModel = new ModelAndView("welcome");
        return serviceModel;
    }
}
