package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import it.upmap.upmap.R;

/**
 * Third wizard step: the rider switches the motorcycle off before the T800 is plugged in.
 */
public class ConfigurationWizard03Fragment extends ConfigurationWizardInfoStepFragment {

    public static ConfigurationWizard03Fragment newInstance() {
        return new ConfigurationWizard03Fragment();
    }

    public ConfigurationWizard03Fragment() {
        super(3, R.layout.fragment_configuration_wizard_03, R.id.configuration_wizard_steps_03,
                R.id.button_step03goForward, R.id.button_step03goBack, R.string.tag_fragment_configuration_wizard_04);
    }
}
