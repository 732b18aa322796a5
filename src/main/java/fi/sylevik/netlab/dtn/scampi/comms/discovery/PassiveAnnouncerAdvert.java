/*
 * Plain field holder that Gson turns into the JSON advert served by PassiveAnnouncer.
 */
package fi.sylevik.netlab.dtn.scampi.comms.discovery;

public class PassiveAnnouncerAdvert {

	public long session_id;

	public String scampi_id;
	public String[] cl_types;
	public String[] cl_params;

	public PassiveAnnouncerAdvert() {
	} // end constructor

} // end PassiveAnnouncerAdvert
