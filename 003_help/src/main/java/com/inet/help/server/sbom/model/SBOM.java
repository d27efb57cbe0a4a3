package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Defines the json response for the most basic keys of sbom.
 */
@JsonData
public class SBOM
{
  /**
   * Serialized under the key "$schema" and omitted when null.
   */
  @JsonField(name = "$schema") @JsonExcludeNull private String schema;
  private String serialNumber;
  private String bomFormat;
  private String specVersion;
  private Number version;
  private SBOMMetadata metadata;
  private List<SBOMComponent> components;
  private List<SBOMDependency> dependencies;

  /**
   * Constructor used for de-serialization
   */
  private SBOM(){}

  /**
   * @return the metadata object of the SBOM.
   */
  public SBOMMetadata getMetadata()
  {
    return metadata;
  }

  /**
   * @return a list of all components defined in this SBOM. Never returns null.
   */
  @Nonnull
  public List<SBOMComponent> getComponents()
  {
    // Creates the list on first use. Any other List type is copied into an ArrayList, so later add
    // calls work even if the stored list is fixed-size or read-only.
    if ( components == null )
    {
      components = new ArrayList<>();
    }
    else if ( !(components instanceof ArrayList) )
    {
      components = new ArrayList<>( components );
    }
    return components;
  }

  /**
   * Add a sbom component to the sbom file.
   * @param component the component to add.
   */
  public void addComponent( SBOMComponent component )
  {
    this.getComponents().add( component );
  }

  /**
   * @return a list of all sbom dependencies defined in this sbom. Never returns null.
   */
  @Nonnull
  public List<SBOMDependency> getDependencies()
  {
    if ( dependencies == null )
    {
      dependencies = new ArrayList<>();
    }
    // Same copy rule as for components, so addDependency can always append.
    if ( !(dependencies instanceof ArrayList) )
    {
      dependencies = new ArrayList<>( dependencies );
    }
    return dependencies;
  }

  /**
   * Add an sbom dependency to this sbom object.
   * @param newDep The new dependency to add. The dependency is merged if another object has the same ref field.
   */
  public void addDependency( @Nonnull SBOMDependency newDep )
  {
    List<SBOMDependency> dependencies = getDependencies();
    // newDep must have a non-null ref, and the first entry with an equal ref wins. Example:
    // existing "a" depends on {x}, new "a" on {y}; the result is one "a" with {x, y}.
    Optional<SBOMDependency> foundDep = dependencies.stream().filter( e -> newDep.getRef().equals( e.getRef() ) ).findFirst();
    if ( foundDep.isPresent() )
    {
      foundDep.get().addDependsOn( newDep.getDependsOn() );
    }
    else
    {
      dependencies.add( newDep );
    }
  }

}
