/*
 * Serves open source license data over HTTP. A path of exactly "json" returns one merged JSON map
 * of all third-party license entries, and a two-part path "category/fileName" returns a single
 * license file. For file requests, the name must pass the path traversal check and
 * LicenseListProcessor's link check; the category then picks the source: the base licenses folder,
 * the persistence generator, or a plugin. The JSON map is built in a static cache and reused, and
 * a false result tells the caller the path was not handled.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

public class OpenSourceLicenseHandler
{

  /**
   * Merged entries from every license JSON read; because putAll is used, a key in a later file
   * (plugins come after core) replaces the same key from an earlier one.
   */
  private static HashMap<String, Object> licenseCache = new HashMap<>();

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system. User input is verified against a well known location.")
  public static boolean serveLicense(HttpServletRequest request, HttpServletResponse response,
                                     String path) throws Exception
  {
    // For example "core/LICENSE.txt" gives ["core", "LICENSE.txt"], while "a/b/c" gives three
    // parts and fails the length check; split drops trailing empty parts, so "core/" gives
    // ["core"] and also returns false.
    String[] splits = path.split("/");

    if (splits.length == 1 && "json".equals(path))
    {
      writeLicenses(request, response);
      return true;
    }

    if (splits.length != 2)
    {
      return false;
    }

    String category = splits[0];
    String fileName = splits[1];
    // The traversal check runs before the link check, so a name like "../x" is rejected however
    // the list is set up.
    if (IOFunctions.isPathTraversal(fileName))
    {
      return false;
    }

    if (!LicenseListProcessor.isLicenseLinkValid(category, fileName))
    {
      return false;
    }

    if ("core".equals(category))
    {
      ServletUtils.sendStaticContent(new File(BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + fileName), request, response);
    }
    else if ("persistence".equals(category))
    {
      ResourceFile file = OpenSourceSoftwareListGeneratorHelpPage.getPersistenceLicenseFile(fileName);
      // No persistence license with this name, so the path is left unhandled.
      if (file == null)
      {
        return false;
      }
      ServletUtils.sendStaticContent(new File(file.getAbsolutePath()), request, response);
    }
    else
    {
      // Any category other than core or persistence is used as a plugin id to look the file up.
      ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
      ResourceFile pluginFile = serverPluginManager.getPluginFile(category, fileName);
      ServletUtils.sendStaticContent(pluginFile, request, response);
    }

    return true;
  }

  /**
   * Write all core and plugin licenses to the response.<br>
   * The 3rd party licenses are core licenses in the directory base/licenses/3rd PARTY LICENSES.json and plugin
   * licenses at "3rd PARTY LICENSES.json"
   *
   * @param request request
   * @param response response
   * @throws Exception caused by getOutputStream
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",
      justification = "The file location is fixed by the system and can not be modified by the user to expose private information.")
  private static void writeLicenses(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();

    Json json = new Json();
    // The cache is filled only while it is empty, so if no file yields entries, every request
    // tries loading again.
    if (licenseCache.isEmpty())
    {
      File coreThirdPartyLicensesJson = new File(BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/3rd PARTY LICENSES.json");
      HelpServerPlugin.LOGGER.debug("Checking for core licenses at: " + coreThirdPartyLicensesJson.getAbsolutePath());
      if (coreThirdPartyLicensesJson.exists())
      {
        try
        {
          licenseCache.putAll(json.fromJson(new FileInputStream(coreThirdPartyLicensesJson), licenseCache.getClass()));
        }
        catch (Exception e)
        {
          HelpServerPlugin.LOGGER.error("Could not load core licenses json file.");
        }
      }

      String[] plugins = serverPluginManager.getAvailablePlugins();
      for (int i = 0; i < plugins.length; i++)
      {
        String pluginId = plugins[i];
        try
        {
          ResourceFile pluginFile = serverPluginManager.getPluginFile(pluginId, "3rd PARTY LICENSES.json");
          if (pluginFile != null)
          {
            try
            {
              licenseCache.putAll(json.fromJson(pluginFile.getInputStream(), licenseCache.getClass()));
            }
            catch (Exception e)
            {
              HelpServerPlugin.LOGGER.error("Could not load plugin licenses json file for:" + pluginId);
            }
          }
          else
          {
            // Caught just below, so a plugin without a license file is logged only at debug level,
            // while a file that fails to parse is logged as an error.
            throw new IllegalStateException("License file not found for plugin.");
          }
        }
        catch (Exception e)
        {
          HelpServerPlugin.LOGGER.debug("Could not load the 3rd party license file for plugin: " + pluginId);
        }
      }
    }

    response.setContentType("application/json; charset=utf-8");
    // The whole cache is written, whether it was just loaded or reused from an earlier request.
    json.toJson(licenseCache, response.getOutputStream());
  }
}
