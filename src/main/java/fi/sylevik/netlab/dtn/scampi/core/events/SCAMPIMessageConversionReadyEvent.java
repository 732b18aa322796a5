package fi.sylevik.netlab.dtn.scampi.core.events;

import fi.sylevik.netlab.dtn.scampi.core.Core;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;

public class SCAMPIMessageConversionReadyEvent extends BaseEvent
{
    public static final int PRIORITY = 950;

    private CoreBundle bundle;

    public SCAMPIMessageConversionReadyEvent()
    {
        bundle = null;
    }

    public void init(CoreBundle bundle)
    {
        this.bundle = bundle;
        super.init();
    }

    @Override
    public void process(Core core)
    {
        // Needs the service name and the attached message set by earlier stages. A bundle without
        // a service would be given to a null name.
        core.giveSCAMPIMessageTo(bundle.getService(), bundle);
    }
}
