package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import it.upmap.upmap.R;

/**
 * Fourth wizard step: the rider plugs the T800 into the motorcycle's diagnostic connector.
 */
public class ConfigurationWizard04Fragment extends ConfigurationWizardInfoStepFragment {

    public static ConfigurationWizard04Fragment newInstance() {
        return new ConfigurationWizard04Fragment();
    }

    public ConfigurationWizard04Fragment() {
        super(4, R.layout.fragment_configuration_wizard_04, R.id.configuration_wizard_steps_04,
                R.id.button_step04goForward, R.id.button_step04goBack, R.string.tag_fragment_configuration_wizard_05);
    }
}
