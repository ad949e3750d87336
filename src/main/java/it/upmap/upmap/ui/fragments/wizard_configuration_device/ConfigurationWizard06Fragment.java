package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import it.upmap.upmap.R;

/**
 * Sixth wizard step: the rider keeps the phone near the motorcycle with Bluetooth on; the next step scans for the T800.
 */
public class ConfigurationWizard06Fragment extends ConfigurationWizardInfoStepFragment {

    public static ConfigurationWizard06Fragment newInstance() {
        return new ConfigurationWizard06Fragment();
    }

    public ConfigurationWizard06Fragment() {
        super(6, R.layout.fragment_configuration_wizard_06, R.id.configuration_wizard_steps_06,
                R.id.button_step06goForward, R.id.button_step06goBack, R.string.tag_fragment_configuration_wizard_07);
    }
}
