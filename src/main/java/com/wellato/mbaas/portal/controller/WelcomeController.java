/*
 * Serves GET requests on the welcome path by asking the injected WelcomeHandler for a ModelAndView
 * and returning it unchanged, so the view name and the model come entirely from the handler.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.handler.WelcomeHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for the Welcome page.
 */
@Controller
@RequestMapping("/welcome")
public class WelcomeController {

    /**
     * Spring injects this field by type, and injection is required by default, so a missing
     * WelcomeHandler bean stops the context from starting.
     */
    @Autowired
    WelcomeHandler welcomeHandler;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView welcome() {
        ModelAndView welcomeModel = welcomeHandler.getWelcomeModel();
        return welcomeModel;
    }
}
