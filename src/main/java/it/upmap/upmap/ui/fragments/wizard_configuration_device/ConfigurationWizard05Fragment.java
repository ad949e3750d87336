package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import it.upmap.upmap.R;

/**
 * Fifth wizard step: the rider turns the ignition on with the run/stop switch in RUN, so the T800 is powered and can talk to the ECU.
 */
public class ConfigurationWizard05Fragment extends ConfigurationWizardInfoStepFragment {

    public static ConfigurationWizard05Fragment newInstance() {
        return new ConfigurationWizard05Fragment();
    }

    public ConfigurationWizard05Fragment() {
        super(5, R.layout.fragment_configuration_wizard_05, R.id.configuration_wizard_steps_05,
                R.id.button_step05goForward, R.id.button_step05goBack, R.string.tag_fragment_configuration_wizard_06);
    }
}
