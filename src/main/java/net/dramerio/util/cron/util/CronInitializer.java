/*
 * Registers scheduled jobs from configuration on the global Cron, both at init and on reload.
 * Items come from four lists, each read as "cronitem" maps, and are merged in order. Each item's
 * "handler" map is turned into an object by the global class factory. Its schedule text is split
 * on ";" and each part is added to the Cron with that handler as the callback.
 */
package net.dramerio.util.cron.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.NotifyReload;
import net.dramerio.util.StringUtil;
import net.dramerio.util.cron.Cron;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.cron.CronSpecSpecifier;

public class CronInitializer extends InitializableBase implements NotifyReload {

	@Override
	public void onInit() {
		super.onInit();
		Cron cron = CronManager.getGlobal();

		ConfigurationHelper helper = getConfigurationHelper();
		
		// Load series of cronitems
		List cronItems = helper.getMapList("cronitems", "cronitem");
		// Starting with an empty list lets the other three lists be appended even when "cronitems"
		// is absent.
		if(cronItems == null) cronItems = new ArrayList();
		
		List cronItemsX = helper.getMapList("cronitemsx", "cronitem");
		if(cronItemsX != null) {
			cronItems.addAll(cronItemsX);
		}

		List cronItemsY = helper.getMapList("cronitemsy", "cronitem");
		if(cronItemsY != null) {
			cronItems.addAll(cronItemsY);
		}
		List cronItemsZ = helper.getMapList("cronitemsz", "cronitem");
		if(cronItemsZ != null) {
			cronItems.addAll(cronItemsZ);
		}
				   
		// Loop program and add to global cron.
		if(cronItems != null) {
			Iterator iterator = cronItems.iterator();
			while(iterator.hasNext()) {
				Map itemData = (Map) iterator.next();
				Map handlerData = (Map) itemData.get("handler");

				Object handlerObject = ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), handlerData);

				String specText = null;
				// A handler that supplies its own spec wins over the item's "spec" entry; for "0 *
				// * * *;30 2 * * *" the loop below adds two specifications.
				if(handlerObject instanceof CronSpecSpecifier) specText = ((CronSpecSpecifier)handlerObject).getSpec();
				else specText = (String) itemData.get("spec");

				String [] specs = StringUtil.splitStr(specText, ";");
				for(int i = 0; i < specs.length; i++) {
					String spec = specs[i];
					// A handler that is not a CronCallback gets no specification, so the item is
					// passed over without any error.
					if(handlerObject instanceof CronCallback) {
						CronCallback callback = (CronCallback) handlerObject;
						cron.addSpecification(spec, callback);					
					}
				}
			}	
		}
	}

	/**
	 * Runs the whole init again, which calls addSpecification once more for each configured item.
	 */
	public void onNotifyReload() {
		onInit();
	}
}
