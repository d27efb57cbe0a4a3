package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Represents a Software Bill of Materials object as per the CycloneDX standard. This can be used to describe a hierarchical graph of components in different
 * levels and their dependencies between each other. Be sure to set all objects according to standard.
 */
@JsonData
public class SBOM
{

  /**
   * Written under the JSON key "$schema" and left out when null.
   */
  @JsonField( name = "$schema" )
  @JsonExcludeNull
  private String schema;
  private String serialNumber;
  private String bomFormat;
  private String specVersion;
  private Number version;
  private SBOMMetadata metadata;
  private List<SBOMComponent> components;
  private List<SBOMDependency> dependencies;

  /**
   * The constructor is private; instances are created by Json.fromJson.
   */
  private SBOM()
  {
    //Initialize an empty SBOM.
  }

  /**
   * @return the metadata
   */
  public SBOMMetadata getMetadata()
  {
    return metadata;
  }

  /**
   * @return the components
   */
  public @Nonnull List<SBOMComponent> getComponents()
  {
    // A parsed list of another type is copied into an ArrayList once, so later adds go to a list
    // this class owns.
    if( components == null )
    {
      components = new ArrayList<>();
    }
    else if( !( components instanceof ArrayList ) )
    {
      components = new ArrayList<>( components );
    }
    return components;
  }

  /**
   * @param component the component to add to the sbom
   */
  public void addComponent( SBOMComponent component )
  {
    getComponents().add( component );
  }

  /**
   * @return the dependencies
   */
  public @Nonnull List<SBOMDependency> getDependencies()
  {
    if( dependencies == null )
    {
      dependencies = new ArrayList<>();
    }
    // Same normalisation as for components, so that addDependency can append.
    if( !( dependencies instanceof ArrayList ) )
    {
      dependencies = new ArrayList<>( dependencies );
    }
    return dependencies;
  }

  /**
   * Add a dependency to the sbom
   * 
   * @param dependency the object to add to the sbom
   */
  public void addDependency( final @Nonnull SBOMDependency dependency )
  {
    List<SBOMDependency> currentDependencies = getDependencies();

    // Matches by ref, so the incoming ref must be non-null. Example: existing {ref a, dependsOn
    // [x]} plus incoming {ref a, dependsOn [x, y]} leaves one entry with [x, y].
    Optional<SBOMDependency> existingDependency = currentDependencies.stream().filter( (dep) -> dependency.getRef().equals( dep.getRef() ) ).findFirst();
    if( existingDependency.isPresent() )
    {
      existingDependency.get().addDependsOn( dependency.getDependsOn() );
    }
    else
    {
      currentDependencies.add( dependency );
    }
  }
}
