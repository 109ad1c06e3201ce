/*
 * Serves two configuration pages under /accounts/config, the base path and /autoReg, each through
 * a GET whose view and model come wholly from the injected ConfigHandler.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.handler.ConfigHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/accounts/config")
public class ConfigController {

	@Autowired
    ConfigHandler configHandler;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView renderConfigPage() {
        return configHandler.getConfigPageModel();
    }
    
    @RequestMapping(value="/autoReg", method = RequestMethod.GET)
    public ModelAndView renderAmiConfigPage() {
        return configHandler.getAmiConfigPageModel();
    }
}
